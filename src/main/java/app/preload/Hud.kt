package app.preload

import app.landscape.hud.ForecastPanelController
import app.landscape.hud.HeaderLocationController
import app.landscape.hud.HudSwipePanel
import app.landscape.hud.InfoFlowController
import app.landscape.hud.InspectorFolderController
import app.landscape.hud.LandscapeActionsButton
import app.landscape.hud.LandscapeButton
import app.landscape.hud.LandscapeHudView
import app.landscape.hud.LandscapeViewButtonsController
import app.landscape.hud.LiveButtonController
import app.landscape.hud.PrecipitationChanceController
import app.landscape.hud.RadarButton
import app.landscape.hud.ReportWeatherButton
import app.landscape.hud.TimeBarController
import app.landscape.hud.TimeIndicatorController
import app.landscape.hud.WarningButton
import header.HeaderController
import host.LandscapeHost
import rs.lib.mp.pixi.ColorBox
import widget.TopBar

/**
 * The app window's HUD (AppWindow.createHud): the landscape HUD with the app's controls — the
 * header with the location button at the top, the round buttons (landscape actions, radar, alert,
 * more) in the actions row, the landscape and report buttons on the left, the time bar and the
 * forecast panel at the bottom, and the swipe panel that hides and brings back the HUD.
 */
open class Hud(view: LandscapeHost) : LandscapeHudView(view) {
    lateinit var headerLocationController: HeaderLocationController
        private set
    lateinit var swipePanel: HudSwipePanel
        private set

    init {
        view.screen = this
        isInteractive = true
    }

    override fun createControls() {
        topBar = defaultTopBar
        header = HeaderController()
        bottomInsetBar = ColorBox()
        timeBarController = TimeBarController(this)
        forecastPanelController = ForecastPanelController(this)
        timeIndicatorController = TimeIndicatorController(this)
        liveButtonController = LiveButtonController(this)
        inspectorFolderController = InspectorFolderController(this)
        infoFlowController = InfoFlowController(this)
        precipitationChanceController = PrecipitationChanceController(this)
        landscapeViewButtonsController = LandscapeViewButtonsController(this)

        swipePanel = HudSwipePanel(this)
        hud.addChild(getStaticLayer())
        getStaticLayer().addChild(swipePanel)
        headerLocationController = HeaderLocationController(this)
        topBar.addChild(headerLocationController.getOrCreateView())
        swipePanel.addChild(topBar)

        landActionsButton = LandscapeActionsButton(view)
        actionsContainer.addChild(landActionsButton)
        radarButton = RadarButton(view)
        actionsContainer.addChild(radarButton)
        val warning = WarningButton(view)
        alertButton = warning
        fullScreenAlertButton = warning
        actionsContainer.addChild(warning)
        moreButton = createMoreButton(0)
        getStaticLayer().addChild(actionsContainer)
        getStaticLayer().addChild(warningBox)

        landscapeButton = LandscapeButton(view)
        leftContainer.addChild(landscapeButton)
        reportWeatherButton = ReportWeatherButton()
        leftContainer.addChild(reportWeatherButton)
        leftContainer.addChild(precipitationChanceController.chance.getContainer())
        getStaticLayer().addChild(leftContainer)

        bottomContainer.addChild(timeBarController.timeBar)
        bottomContainer.addChild(forecastPanelController.panel)
        hud.addChild(bottomContainer)
        getStaticLayer().addChild(sidePanel)
        swipePanel.setInteractive2(true)
    }

    private val surfaceListener: () -> Unit = { invalidate() }

    override fun doStageAdded() {
        super.doStageAdded()
        window.onSurfaceChanged.add(surfaceListener)
    }

    override fun doStageRemoved() {
        window.onSurfaceChanged.remove(surfaceListener)
        super.doStageRemoved()
    }

    private var screenshotMode = 0
    private var wasVisible = true

    /**
     * 0: the HUD as the user has it; 1 (screenshot) and 2 (square screenshot): the HUD's controls
     * are hidden for the shot. On the GL thread.
     */
    fun setScreenshotMode(mode: Int) {
        if (screenshotMode == mode) return
        if (screenshotMode == 0) wasVisible = hud.visible
        screenshotMode = mode
        hud.visible = if (mode == 0) wasVisible else false
    }

    fun topBar(): TopBar = topBar

    /** While a game runs over the landscape the HUD's controls step aside. */
    fun applyGameState(playing: Boolean) {
        hud.visible = !playing
    }

    override fun doLayout() {
        super.doLayout()
        val stage = stage ?: return
        width = stage.width
        height = stage.height
        topBar.width = width
        topBar.validate()
        // The header strip is where a swipe up hides the HUD (and a swipe down brings it back).
        val swipeHeight = maxOf(topBar.height, 48 * stage.uiManager.dpiScale)
        swipePanel.setSize(width, swipeHeight)
        swipePanel.setSwipeHeight(swipeHeight)
        leftContainer.validate()
        leftContainer.x = leftGap
        leftContainer.y = topBar.height + leftGap
        actionsContainer.validate()
        actionsContainer.x = width - actionsContainer.width - leftGap
        actionsContainer.y = topBar.height + leftGap
        warningBox.validate()
        warningBox.x = width - warningBox.width - leftGap
        warningBox.y = actionsContainer.y + actionsContainer.height + leftGap
        bottomContainer.validate()
        bottomContainer.x = leftGap
        bottomContainer.y = height - bottomContainer.height - bottomGap
        contentTop = topBar.height
        copyrightBar.text.x = leftGap
        copyrightBar.text.y = height - copyrightBar.text.height
        onAfterLayout.dispatch(null)
    }
}
