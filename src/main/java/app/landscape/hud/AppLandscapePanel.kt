/*
 * Ties a landscape panel's locked state to a visibility flag held in the host view's panel model.
 * Once the panel is on stage, a posted step subscribes to the model's primary and secondary
 * events. Each event re-reads isPanelVisible() and posts the value through the model's
 * threadController. setPanelVisible() then stores it and locks the content whenever the panel is
 * hidden. Removing the panel from stage posts the matching unsubscription.
 */
package app.landscape.hud

import app.core.AppContext
import landscape.ui.LandscapePanel
import host.LandscapeHost

class AppLandscapePanel(screen: LandscapeHudView) : LandscapePanel(screen.getLandscapeController().getNest()) {
    private var view: LandscapeHost = screen.getView()
    private var panelVisible = true

    /**
     * The lambdas are kept in fields so removeListener() gets the same instances that
     * addListener() registered.
     */
    private val primaryChangeAction = { primaryChangeAction_eventListener() }
    private val secondaryChangeAction = { secondaryChangeAction_eventListener() }

    private var panelName = "AppLandscapePanel"

    private fun registerPanelListeners() {
        this.view.panelModel.primaryEvent.addListener(this.primaryChangeAction)
        this.view.panelModel.secondaryEvent.addListener(this.secondaryChangeAction)
        // Syncs once right after subscribing, so the panel matches the model without waiting for
        // the first event.
        refreshPanelVisibility()
    }

    private fun unregisterPanelListeners() {
        this.view.panelModel.primaryEvent.removeListener(this.primaryChangeAction)
        this.view.panelModel.secondaryEvent.removeListener(this.secondaryChangeAction)
    }

    private fun refreshPanelVisibility() {
        // The flag is read on the calling side and only the captured Boolean crosses to the posted
        // apply step.
        val visible = this.view.panelModel.isPanelVisible()
        this.view.panelModel.threadController.post {
            applyPanelVisibility(visible)
        }
    }

    private fun applyPanelVisibility(visible: Boolean) {
        setPanelVisible(visible)
    }

    private fun primaryChangeAction_eventListener() {
        refreshFromPrimaryEvent()
    }

    private fun refreshFromPrimaryEvent() {
        refreshPanelVisibility()
    }

    private fun secondaryChangeAction_eventListener() {
        refreshFromSecondaryEvent()
    }

    private fun refreshFromSecondaryEvent() {
        refreshPanelVisibility()
    }

    private fun setPanelVisible(visible: Boolean) {
        // panelVisible starts as true, so a first reported value of true does not touch the lock
        // state.
        if (this.panelVisible == visible) return
        this.panelVisible = visible
        updateLockState()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        AppContext.modelThreadController().post {
            registerPanelListeners()
        }
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        AppContext.modelThreadController().post {
            unregisterPanelListeners()
        }
    }

    private fun updateLockState() {
        // For example, a reported visibility of false sets panelVisible to false, and the content
        // is locked with setLocked(true).
        this.content.setLocked(!this.panelVisible)
    }

    override fun getStyleName(): String {
        return panelName
    }

    companion object
}
