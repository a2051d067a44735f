/*
 * Shows a "Landscape - Preview" label above a two-column grid of Select and Cancel buttons,
 * visible only while the HUD landscape view has selectEnabled set. Select stores the previewed
 * landscape id on the pending location if it differs from the one already resolved; Cancel reopens
 * the landscape the location already resolves to. Both post the model work to the app thread
 * controller, then post the UI changes back through a view's thread controller, checking
 * isDisposed at each hop. Visibility is recomputed on every landscape change in the nest and when
 * the container is added to the stage.
 */
package landscape.ui

import app.landscape.hud.LandscapeHudView
import app.location.LocationId as LocationInfoCache
import app.core.AppContext
import app.locale.ErrorMessages as Localization
import layout.GridLayout
import layout.LayoutSettings
import layout.LinearLayout
import rs.core.event.EventListener
import rs.lib.mp.ui.LayoutContainer
import landscape.LandscapeChangeEvent as LandscapeSwap
import widget.UiButton
import yo.lib.mp.model.YoModel

class LandscapePreview(screen: LandscapeHudView) : LayoutContainer(buildLayout(screen)) {
    private val screen = screen
    private val selectListener =
        object : EventListener<UiButton> {
            override fun onEvent(value: UiButton) {
                onSelectClicked(value)
            }
        }
    private val cancelListener =
        object : EventListener<UiButton> {
            override fun onEvent(value: UiButton) {
                onCancelClicked(value)
            }
        }
    /**
     * Subscribed in init and removed only in doDispose, so it stays active from construction to
     * disposal rather than following stage membership.
     */
    private val screenChangeHandler: (LandscapeSwap) -> Unit =
        { _: LandscapeSwap ->
            updateVisibility()
        }

    init {
        val label = UiButton()
        label.interactive = false
        label.initialize()
        label.setText(Localization.translate("Landscape") + " - " + Localization.translate("Preview"))
        label.validate()
        addChild(label)
        // Grid spacing is 20 scaled units, for example 40 at scale 2.
        val e = screen.requireStage().metrics.scale
        val layout = GridLayout()
        layout.setSpacing(20 * e)
        layout.setColumns(2)
        val buttons = LayoutContainer(layout)
        addChild(buttons)

        run {
            val select = UiButton()
            select.initialize()
            select.setText(Localization.translate("Select"))
            buttons.addChild(select)
            select.clickSignal.addListener(selectListener)
        }

        run {
            val cancel = UiButton()
            cancel.initialize()
            cancel.setText(Localization.translate("Cancel"))
            buttons.addChild(cancel)
            cancel.clickSignal.addListener(cancelListener)
        }

        buttons.validate()
        screen.landscapeController.landscapeNest.landscapeChangeSignal.add(
            screenChangeHandler
        )
    }

    /**
     * Reads the landscape and pending location on the calling thread and throws if there is no
     * pending location. The location is written only when its resolved landscape differs, so
     * reselecting the current landscape skips apply, notify and update. selectEnabled is then
     * cleared and the preview hides.
     */
    private fun onSelectClicked(value: UiButton) {
        val landscapeId = screen.landscape.landscapeId.id
        val controller = screen.winModel.locationModel.location
        val locationId = controller.pendingLocationId ?: throw IllegalStateException("Required value was null.")
        val threadController = AppContext.threadController
        threadController.post {
            // The container may be disposed before the posted work runs, so each hop returns early
            // in that case.
            if (isDisposed) {
                return@post
            }
            val locationInfoCollection = controller.getLocationManager()
            val id = locationInfoCollection.resolveLocationId(locationId)
            val info = LocationInfoCache.getLocationInfo(id)
            val manager = YoModel.landscapeManager
            val currentLandscapeId = manager.resolveLandscapeIdForLocationId(locationId)
            if (currentLandscapeId != landscapeId) {
                info.setLandscapeId(landscapeId)
                info.apply()
                locationInfoCollection.notifyChanged()
                locationInfoCollection.scheduleUpdate()
            }
            screen.threadController.post {
                if (isDisposed) return@post
                screen.landscapeView.selectEnabled = false
                updateVisibility()
            }
        }
    }

    /**
     * Resolves the location's current landscape id off the UI step, then reopens it through the
     * scene window and clears selectEnabled. Unlike select, it posts the UI step through this
     * container's own thread controller.
     */
    private fun onCancelClicked(value: UiButton) {
        val win = screen.sceneWindow

        // Reopen the landscape currently assigned to the location
        val stateBag = win.sceneState
        val locationId = stateBag.location.pendingLocationId ?: throw IllegalStateException("Required value was null.")
        val threadController = AppContext.threadController
        threadController.post {
            if (isDisposed) {
                return@post
            }
            val currentLandscapeId = YoModel.landscapeManager.resolveLandscapeIdForLocationId(locationId)
            this@LandscapePreview.threadController.post {
                if (isDisposed) return@post
                win.openLandscape(currentLandscapeId, false)
                screen.landscapeView.selectEnabled = false
                updateVisibility()
            }
        }
    }

    override fun doDispose() {
        screen.landscapeController.landscapeNest.landscapeChangeSignal.remove(
            screenChangeHandler
        )
        super.doDispose()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        updateVisibility()
    }

    /**
     * Visibility simply mirrors selectEnabled; it is invalidated and validated right away so the
     * layout follows.
     */
    private fun updateVisibility() {
        isVisible = screen.landscapeView.selectEnabled
        invalidate()
        validate()
    }

    companion object {
        /**
         * This is in the companion because the superclass constructor needs the layout first.
         */
        private fun buildLayout(screen: LandscapeHudView): LayoutSettings {
            val e = screen.requireStage().metrics.scale
            val layout = LinearLayout()
            layout.setSpacing(20 * e)
            layout.setOrientation(5)
            return layout
        }
    }
}
