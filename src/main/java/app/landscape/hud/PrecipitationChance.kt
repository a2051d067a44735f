/*
 * Shows a non-interactive HUD panel with a heading and a percentage for the current precipitation
 * chance, kept in step with the moment model. The constructor builds two transparent buttons in a
 * vertical column inside a hidden padded panel, subscribes to the moment model's change event and
 * runs one refresh. Each refresh sets the panel's visibility and rewrites both texts only while it
 * is visible. Calling unsubscribe detaches the listener from the model.
 */
package app.landscape.hud

import kotlin.math.roundToInt
import app.core.DebugFlags
import rs.lib.mp.ui.UiButton
import app.locale.ErrorMessages
import rs.core.event.Event
import rs.core.event.EventListener
import rs.lib.mp.ui.LayoutContainer
import layout.VerticalLayout
import rs.lib.mp.ui.UiPanel
import device.DeviceProfile

class PrecipitationChance(private val screen: LandscapeHudView) {
    private val updateListener: EventListener<Any?>
    private val container: UiPanel
    private val chanceLabel: UiButton
    private val percentLabel: UiButton

    init {
        updateListener = object : EventListener<Any?> {
            override fun onEvent(value: Any?) {
                updateChance()
            }
        }

        val stage = screen.requireStage().uiManager
        val scale = stage.scale
        val uiAtlasManager = stage.fontManager
        val column = LayoutContainer(VerticalLayout())

        val chance = UiButton()
        chance.name = "RsButtonTransparent"
        chanceLabel = chance
        chance.setInteractive(false)
        chance.initialize()
        chance.setMinWidth(0.0f)
        // Phones get the compact font and other devices the default one; the percent button reuses
        // this style.
        var textStyle = uiAtlasManager.compactFontStyle
        if (!DeviceProfile.isPhone) {
            textStyle = uiAtlasManager.defaultFontStyle
        }
        chance.label.setFontStyle(textStyle)
        column.addChild(chance)

        val percent = UiButton()
        percent.name = "RsButtonTransparent"
        percentLabel = percent
        percent.initialize()
        percent.setMinWidth(0.0f)
        percent.setMinHeight(0.0f)
        percent.label.setFontStyle(textStyle)
        column.addChild(percent)

        val view = UiPanel(column)
        container = view
        view.name = "precipitationChance"
        view.setInteractive(false)
        view.setBackgroundVisible(false)
        view.visible = false
        view.setPaddingHorizontal(scale * 4.0f)
        view.setPaddingVertical(scale * 4.0f)

        // Subscribing here means later model changes re-run updateChance without the owner calling
        // update.
        screen.view.modelHolder.momentModel.changeEvent.add(updateListener)

        view.visible = false
        updateChance()
    }

    fun getContainer(): UiPanel {
        return container
    }

    /**
     * Removes the same listener instance added in the constructor.
     */
    fun unsubscribe() {
        screen.view.modelHolder.momentModel.changeEvent.remove(updateListener)
    }

    fun update() {
        updateChance()
    }

    private fun updateChance() {
        val view = screen.view
        val precipitation = view.modelHolder.momentModel.momentWeather.current.precipitation
        // An undefined chance becomes NaN, so the visibility test below also covers it.
        val precipitationChance = if (precipitation.isChanceDefined()) precipitation.chance else Float.NaN
        val shouldBeVisible = !java.lang.Float.isNaN(precipitationChance) &&
            !DebugFlags.isHudHidden &&
            !DebugFlags.isScreenshotMode &&
            !view.modelHolder.momentController.isLiveTransitionPending() &&
            screen.windowMode == 0

        // Layout is invalidated only when visibility actually flips, not on every model change.
        if (container.isVisible() != shouldBeVisible) {
            container.setVisible(shouldBeVisible)
            screen.invalidateLayout()
        }

        if (!shouldBeVisible) {
            return
        }

        // "snowAndRain" gets the rain heading and any other mode the generic one; the heading is a
        // key looked up through ErrorMessages.
        val label =
            when (precipitation.mode) {
                "rain",
                "snowAndRain",
                -> "Rain chance"
                "snow" -> "Snow chance"
                else -> "Precipitation chance"
            }
        chanceLabel.setText(ErrorMessages.getString(label))
        // The chance is a fraction, for example 0.375 becomes 37.5, which roundToInt turns into
        // 38, shown as "38%".
        percentLabel.setText((precipitationChance * 100).roundToInt().toString() + "%")
    }
}
