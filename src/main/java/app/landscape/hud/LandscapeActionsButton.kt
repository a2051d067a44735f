/*
 * Builds a checkable round button with the "smile" icon whose checked state mirrors
 * UiOptions.areLandscapeActionsVisible. Options are read on the model-thread side and applied
 * through threadController. A press writes isChecked back to the option through
 * AppContext.modelThreadController(). The button's own visibility is recomputed when it is added
 * to stage and on every landscape change of the screen's landscapeNest. It shows only when the
 * current landscape manifest declares actions and the screen and view modes allow it.
 */
package app.landscape.hud

import assets.UiAssets
import app.core.AppContext
import landscape.LandscapeContent
import rs.lib.mp.ui.UiButton
import analytics.Analytics
import rs.core.event.Event
import rs.core.event.EventListener
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.UiOptions
import host.LandscapeHost

class LandscapeActionsButton(private val view: LandscapeHost) : UiButton() {
    /**
     * The listener is held as a field so the remove() call in unregisterOptionsListener() gets the
     * instance that was added.
     */
    private val landscapeSwitchListener = object : EventListener<Any?> {
        override fun onEvent(event: Any?) {
            onLandscapeActionsChanged()
        }
    }

    init {
        isInteractive = true
        isSelectable = true
        isHoverable = true
        skinTemplate = screen.skinTemplate
        icon = UiAssets.instance.uiAtlas.getTexture("smile")
    }

    private var buttonName: String = "round-button"

    private fun onLandscapeActionsChanged() {
        syncWithOptions()
    }

    private fun applyLandscapeActionsVisible() {
        UiOptions.areLandscapeActionsVisible = this.isChecked
    }

    private fun registerOptionsListener() {
        // Syncs before subscribing, so the checked state is correct even if no options change ever
        // fires.
        syncWithOptions()
        YoModel.options.optionsChanged.add(this.landscapeSwitchListener)
    }

    private fun unregisterOptionsListener() {
        YoModel.options.optionsChanged.remove(this.landscapeSwitchListener)
    }

    val screen: LandscapeHudView get() = this.view.screen
    val landscape: LandscapeContent get() = this.screen.landscapeNest.landscape

    override fun getStyleName(): String {
        return buttonName
    }

    override fun setStyleName(value: String) {
        this.buttonName = value
    }

    private fun onLandscapeSwitch(e: Event) {
        updateVisibility()
    }


    private fun syncWithOptions() {
        val visible = UiOptions.areLandscapeActionsVisible
        // The option is captured first, and only the Boolean is handed to the posted step that
        // sets isChecked.
        this.threadController.post {
            applyActionsVisible(visible)
        }
    }

    private fun applyActionsVisible(visible: Boolean) {
        val checked = visible
        this.isChecked = checked
    }

    private fun updateVisibility() {
        val manifest = landscape.info?.manifest
        val actions = manifest?.actions
        // All three conditions must hold. A manifest with actions, windowMode 0 and view.mode 1
        // shows the button, while a missing manifest or view.mode 2 hides it.
        setVisible(actions != null && this.screen.windowMode == 0 && this.view.mode != 2)
    }

    override fun onPressed() {
        Analytics.logEvent("landscape_actions_button_action")
        // The screen's warning box visibility follows the checked state at the moment of the
        // press, before the option write is posted.
        screen.warningBox.isVisible = this.isChecked
        AppContext.modelThreadController().post {
            applyLandscapeActionsVisible()
        }
    }

    override fun doStageAdded() {
        super.doStageAdded()
        screen.landscapeNest.onLandscapeChange.add(::onLandscapeSwitch)
        AppContext.modelThreadController().post {
            registerOptionsListener()
        }
        // Runs right away on stage add, without waiting for a landscape change.
        updateVisibility()
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        screen.landscapeNest.onLandscapeChange.remove(::onLandscapeSwitch)
        AppContext.modelThreadController().post {
            unregisterOptionsListener()
        }
    }

    companion object
}
