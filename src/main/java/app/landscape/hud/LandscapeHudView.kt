/*
 * Hosts the landscape-mode HUD: it owns the landscape nest and its controller, the HUD layer, the
 * layout boxes, the glass overlay and the transient info messages, while the concrete controls
 * come from the subclass's createControls. initialize must run once before any lateinit member is
 * read, and it wires the landscape, window and gesture signals that doBeforeChildrenDispose later
 * removes. When the nest switches landscapes, the per-landscape listener moves to the new one and
 * the action buttons and HUD conflict line are rebuilt. A HUD fade is driven as onHudFadeStart,
 * then any number of onHudFadeProgress calls, then onHudFadeFinish. Start disables hit areas and
 * may begin an inspector folder transition, progress applies the alpha, and finish restores
 * interactivity.
 */
package app.landscape.hud

import alarm.AlarmPromptController
import app.base.EventBox
import app.preload.AppWindow
import app.preload.LandscapeController
import app.preload.PreloadTask
import assets.UiAssets
import yo.lib.mp.gl.landscape.context.LandscapeContext
import copyright.CopyrightBar
import app.logging.AppLogger as CrashReport
import device.DeviceProfile
import game.Game
import math.Vector2
import header.HeaderController
import landscape.LandscapeChangeEvent
import landscape.LandscapeContent
import app.landscape.LandscapeNest
import landscape.ui.DirectionArrow
import landscape.ui.FloatingMessage
import landscape.ui.ParticleEffect
import landscape.ui.RefreshSwitchController
import landscape.ui.SidePanel
import layout.GridLayout
import layout.HorizontalLayout
import layout.VerticalLayout
import motion.TweenFactory
import rs.core.event.Event
import rs.core.event.EventListener
import rs.core.event.Signal
import rs.core.log
import rs.lib.mp.pixi.ColorBox
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.Sprite
import rs.lib.mp.pixi.Texture
import rs.lib.mp.ui.LayoutContainer as LayoutBox
import rs.lib.mp.ui.AlphaSkin
import app.control.Control
import host.LandscapeHost
import screen.UiSchemeController
import app.core.AppContext
import app.core.AppContext as Threads
import tween.Tween
import widget.HudReadConflict
import widget.NanoMonitor
import widget.TopBar
import rs.lib.mp.ui.UiButton
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.options.UiOptions
import kotlin.math.floor

/**
 * The main HUD for the landscape mode.
 */
abstract class LandscapeHudView(@get:JvmName("viewValue") val view: LandscapeHost) : HudContainerBase() {

    /**
     * Dispatched when the info messages appear or all of them are gone.
     */
    @JvmField
    val onInfoVisibilityChange = Signal()

    val defaultTopBar = TopBar()

    /**
     * Built on first access, so the gap is read from bottomGap at that moment; initialize sets
     * bottomGap, and an access before it would give a gap of 0.
     */
    val actionsContainer: LayoutBox by lazy { createActionsContainer() }

    /**
     * Read when a more-button tap is handled on the main thread, not when the button is created,
     * so a later change affects the next tap.
     */
    var moreMenuType = 2

    /** The skin the HUD's round buttons copy. */
    val skinTemplate = AlphaSkin()

    /**
     * The box of the landscape's actions (its manifest's), a button each in three columns (the village's 35 in one ran
     * past the screen's bottom); the landscape actions button shows it.
     */
    val warningBox = LayoutBox(GridLayout().apply { setColumns(3); setGap(4f) }).apply {
        name = "warningBox"
        // Hidden until the landscape actions button shows it.
        isVisible = false
        setSizeTracking(true)
    }

    /** One button for each of the landscape's actions: a tap runs the landscape's script action. */
    private fun updateWarningBox() {
        // Runs on every landscape change, so the buttons of the previous landscape are disposed
        // before the new ones are added.
        warningBox.disposeChildren()
        // With no info, no manifest or no actions, orEmpty gives an empty list and the box is left
        // with no buttons.
        for (id in landscape.info?.manifest?.actions.orEmpty()) {
            warningBox.addChild(UiButton().apply {
                name = id
                setText(id)
                // Each lambda captures its own id, and it looks up the root at tap time, so it
                // acts on whichever landscape is current when tapped.
                onClick.add { landscape.getRoot().runScriptAction(id) }
            })
        }
    }

    /** The window's mode as a number: 0 regular, 1 landscape editing. */
    val windowMode: Int
        get() = window.getMode().ordinal

    /**
     * Created on first access, which may come from the sizeMode setter or a fade method.
     */
    val sidePanel: SidePanel by lazy { SidePanel(view) }

    /**
     * Starts as NaN so the first setHudY call always differs from it (NaN equals nothing) and
     * creates the tween.
     */
    private var hudTargetY = Float.NaN

    @JvmField
    val glass = ColorBox().apply { isInteractive = true }

    /**
     * The listener-object form, for signals that take an EventListener; it is registered on
     * leftContainer and bottomContainer resize.
     */
    protected val invalidateListener = object : EventListener<Event> {
        override fun onEvent(value: Event) {
            invalidate()
        }
    }

    /**
     * The same invalidation as a function value, for APIs that take a lambda.
     */
    protected val invalidateCallback: (Event) -> Unit = { _: Event ->
        invalidate()
    }

    /**
     * The identity check moves landscapeListener only when the nest holds a different landscape
     * object, so exactly one landscape notifies this HUD. The rebuilds run on every change event,
     * including ones that keep the same landscape.
     */
    private val landscapeChangeCallback: (LandscapeChangeEvent) -> Unit = { _: LandscapeChangeEvent ->
        if (currentLandscape !== landscape) {
            currentLandscape?.onChange?.remove(landscapeListener)
            currentLandscape = landscape
            landscape.onChange.add(landscapeListener)
        }
        updateWarningBox()
        updateHudConflict()
    }

    private val landscapeListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            updateHudConflict()
        }
    }

    /**
     * The disposal check is done inside the posted block, because the HUD can be disposed between
     * posting and running.
     */
    protected val actionCallback: () -> Unit = {
        Threads.main.post {
            if (isDisposed) {
                return@post
            }
            view.controller.performAction()
        }
    }

    protected val moreButtonClickListener = object : EventListener<UiButton> {
        override fun onEvent(value: UiButton) {
            // The menu type is read inside the posted block, so its value at run time is what is
            // passed.
            Threads.main.post {
                view.controller.openMoreMenu(moreMenuType)
            }
        }
    }

    /**
     * These lateinit members are set in initialize or by the subclass in createControls; reading
     * any of them earlier throws UninitializedPropertyAccessException.
     */
    lateinit var refreshSwitchController: RefreshSwitchController
        protected set
    lateinit var nanoMonitor: NanoMonitor
    @get:JvmName("landscapeControllerValue")
    lateinit var landscapeController: LandscapeController
    lateinit var timeBarController: TimeBarController
        protected set
    lateinit var forecastPanelController: ForecastPanelController
        protected set
    lateinit var timeIndicatorController: TimeIndicatorController
        protected set
    lateinit var liveButtonController: LiveButtonController
        protected set
    lateinit var inspectorFolderController: InspectorFolderController
        protected set
    lateinit var infoFlowController: InfoFlowController
        protected set
    lateinit var precipitationChanceController: PrecipitationChanceController
        protected set
    lateinit var landscapeViewButtonsController: LandscapeViewButtonsController
        protected set
    lateinit var leftContainer: LayoutBox
        protected set
    @get:JvmName("bottomContainerValue")
    lateinit var bottomContainer: LayoutBox
        protected set

    /**
     * An explicit getter because the property's JVM getter is renamed by JvmName, which leaves
     * this name free for Java callers.
     */
    fun getBottomContainer(): LayoutBox = bottomContainer

    /** The layer of the HUD's own controls but the bottom bar (the editor's Next/Finish), which stays over a page that hides it. */
    private val staticLayer = Container()

    /**
     * The layer itself stays private; callers get it through this getter.
     */
    fun getStaticLayer(): Container = staticLayer

    /** Dispatched after each layout of the HUD. */
    val onAfterLayout = rs.core.event.ObservableValue<Any?>(null)

    /** The size of the HUD's icon buttons, in pixels. */
    val hudIconSize: Float
        get() = 48f * (stage?.uiManager?.dpiScale ?: 1f)
    var barState = 0
    protected var moreButton: UiButton? = null
    protected var alertButton: WarningButton? = null
    lateinit var landscapeButton: LandscapeButton
    lateinit var landActionsButton: LandscapeActionsButton
    lateinit var reportWeatherButton: ReportWeatherButton
        protected set
    lateinit var radarButton: RadarButton
    lateinit var testButton: UiButton
    protected lateinit var fullScreenAlertButton: WarningButton
    lateinit var alarmPromptController: AlarmPromptController
        protected set
    /**
     * Optional; fade progress changes its alpha only while it is present and visible.
     */
    var banner: HudBanner? = null
        protected set
    protected var statusBar: HudStatusBar? = null
    lateinit var eventBox: EventBox

    @JvmField
    protected var game: Game? = null

    private var directionArrowInstance: DirectionArrow? = null
    protected lateinit var copyrightBar: CopyrightBar
    protected lateinit var timeBarContainer: Container
    protected lateinit var uiSchemeController: UiSchemeController
    lateinit var debugPanelController: DebugPanelController
        protected set
    /**
     * The top edge under which info messages and the heart effect are placed.
     */
    var contentTop = 0f

    @JvmField
    var leftGap = 0f

    @JvmField
    var bottomGap = 0f

    private var hudYTween: Tween? = null
    /**
     * The alpha at fade start, compared with later alphas to advance the inspector folder.
     */
    private var transitionStartAlpha = 0f
    /**
     * True only between an onHudFadeStart that began a folder transition and the matching
     * onHudFadeFinish.
     */
    private var isInspectorTransition = false
    private var inspectorStartProgress = 0f
    protected var isInitialized = false
        private set
    lateinit var hud: Hud
        protected set
    lateinit var hudReadConflict: HudReadConflict
        private set
    lateinit var topBar: TopBar
    lateinit var bottomInsetBar: ColorBox
    /**
     * Messages started by showInfo and not yet finished.
     */
    private var infoCount = 0
    private var currentLandscape: LandscapeContent? = null
    lateinit var header: HeaderController
        protected set

    var sizeMode = 0
        set(value) {
            // An equal value returns early, so the controllers are not relaid out for nothing.
            if (field == value) {
                return
            }
            field = value
            // The setter relies on these controllers being set already; before createControls has
            // set them it throws.
            liveButtonController.updateLayout()
            timeIndicatorController.updateLayout()
            inspectorFolderController.updateLayout()
            landscapeViewButtonsController.updateLayout()
            precipitationChanceController.updateLayout()
            infoFlowController.updateLayout()
            sidePanel.updateLayout()
            invalidate()
        }

    /**
     * Created on the first enabling of the debug texture and then kept; turning the flag off only
     * hides it.
     */
    private var debugTextureSprite: Sprite? = null

    /**
     * Shows the whole renderer texture on the stage, for debugging.
     */
    var isDebugTextureVisible = false
        set(value) {
            if (field == value) {
                return
            }
            field = value
            var sprite = debugTextureSprite
            if (sprite == null) {
                val baseTexture = requireStage().renderer.mainTexture
                // The region spans the whole main render texture, from 0,0 to its full width and
                // height.
                val texture = Texture(baseTexture, Rectangle(0f, 0f, baseTexture.width.toFloat(), baseTexture.height.toFloat()))
                sprite = Sprite(texture)
                val dpiScale = requireStage().uiManager.dpiScale
                val device = DeviceProfile
                // Tablets offset it by 100 * dpiScale and show it at full size; other devices
                // offset it by 400 * dpiScale and scale it to 0.65. For example, a phone at
                // dpiScale 2 puts it at y 800.
                sprite.y = dpiScale * (if (device.isTablet) 100f else 400f)
                val scale = if (device.isTablet) 1f else 0.65f
                sprite.scaleX = scale
                sprite.scaleY = scale
                // Added to the stage itself rather than to this HUD, so it is placed above the
                // stage's existing children.
                requireStage().addChild(sprite)
                debugTextureSprite = sprite
            }
            sprite.isVisible = value
        }

    val landscapeContext: LandscapeContext
        get() = landscapeController.context

    val window: AppWindow
        get() = view.window

    /**
     * Explicit getters for members whose JVM getter names were changed with JvmName.
     */
    fun getView(): LandscapeHost = view

    fun getLandscapeController(): LandscapeController = landscapeController

    /** The window under the name the landscape preview uses. */
    val sceneWindow: AppWindow
        get() = view.window

    /** The window's model (its location and state). */
    val winModel: winmodel.WinModel by lazy { winmodel.WinModel(view.window) }

    /** The view of the landscape in the nest. */
    val landscapeView: landscape.LandscapeView
        get() = landscape.view

    val isInfoVisible: Boolean
        get() = infoCount != 0

    val isRegularWindow: Boolean
        get() = window.windowMode == AppWindow.WindowMode.REGULAR

    protected val directionArrow: DirectionArrow
        get() {
            var arrow = directionArrowInstance
            // Created and cached on first read.
            if (arrow == null) {
                arrow = DirectionArrow()
                arrow.direction = 3
                directionArrowInstance = arrow
            }
            return arrow
        }

    private fun setInfoCount(value: Int) {
        // Events fire only when the count crosses zero: for example, 1 to 2 dispatches nothing,
        // while 1 to 0 dispatches once.
        if (infoCount == value) {
            return
        }
        val wasVisible = isInfoVisible
        infoCount = value
        if (wasVisible != isInfoVisible) {
            onInfoVisibilityChange.dispatch()
        }
    }

    /**
     * Interactive, with clipping off and size tracking on, so its size follows its buttons; its
     * buttons are added by createMoreButton and the subclass.
     */
    private fun createActionsContainer(): LayoutBox {
        val layout = HorizontalLayout()
        layout.setGap(bottomGap)
        layout.setVerticalAlign(2)
        val box = LayoutBox(layout)
        box.isInteractive = true
        box.setClipping(false)
        box.name = "actionsContainer"
        box.setSizeTracking(true)
        return box
    }

    private fun createInfoItem(text: String): FloatingMessage {
        val uiManager = view.stage.uiManager
        val fontStyle = uiManager.fontStyle
        val rootPart = landscape.rootPart
        val content = rootPart.container
        // The land line is given in the landscape root container's coordinates; it is mapped to
        // the stage and then into this HUD's coordinates.
        val point = Vector2(0f, rootPart.landY)
        content.localToGlobal(point, point)
        globalToLocal(point, point)
        val landY = point.values[1]

        val message = FloatingMessage(fontStyle, this)
        message.setCenterX(width / 2f)
        message.setTopY(contentTop)
        // Move the message a bit towards the land when there is space above it
        if (!landY.isNaN()) {
            val top = contentTop
            if (top < landY) {
                // The message moves down a fifth of the space to the land: for example, contentTop
                // 100 and landY 600 give a top of 200.
                message.setTopY(top + (landY - top) * 0.2f)
            }
        }
        message.setAlignment(1)
        message.setFadeInDuration(1.2f)
        message.setFadeOutDuration(2.4f)
        message.setLifeTime(4000L)
        // The UI manager's scheme properties supply the text color and alpha. A missing color
        // records the scheme for crash reports and then throws.
        val alpha = uiManager.getProperty("alpha") as Float
        val color = uiManager.getProperty("color")
        if (color == null) {
            CrashReport.setKey("scheme", uiManager.scheme.toString())
            throw IllegalStateException("color is null, see scheme variable")
        }
        message.setTextColor(color as Int)
        message.setTextAlpha(alpha)
        val textField = message.textField
        textField.text = text
        // The text wraps at 600 scaled pixels.
        textField.maxWidth = 600 * uiManager.dpiScale

        val fadingPart = landscape.rootPart.fadingPart
        // The landscape's fading part fades out over 1000 ms while the message shows. When the
        // message hides, it fades back in over 2000 ms unless the HUD has been disposed by then.
        val tween = fadingPart.alphaTween
        tween.setTarget(0f)
        tween.setDuration(1000L)
        tween.start()
        message.onHide.once(object : EventListener<Any?> {
            override fun onEvent(value: Any?) {
                if (!isDisposed) {
                    val restoreTween = fadingPart.alphaTween
                    restoreTween.setTarget(1f)
                    restoreTween.setDuration(2000L)
                    restoreTween.start()
                }
            }
        })
        return message
    }

    private fun onDoubleTouch(e: Event) {
        // The controller decides whether the double touch is consumed here or passed on.
        val consumed = view.controller.shouldConsumeDoubleTouch()
        e.consumed = consumed
    }

    private fun onSafeInsetsChange() {
        invalidate()
    }

    private fun onWindowModeChange() {
        invalidate()
    }

    fun setGlassVisible(visible: Boolean, order: Int = 2) {
        // The glass is transparent but still catches touches; setDarkGlassVisibleAt overrides the
        // alpha and color afterwards.
        glass.alpha = 0f
        // Order 1 puts the glass just above hud. Any other value uses hud's own index, which puts
        // the glass just below hud.
        val index = if (order == 1) children.indexOf(hud) + 1 else children.indexOf(hud)
        DisplayUtil.setChildVisible(this, glass, visible, index)
        invalidate()
    }

    protected fun setHudY(value: Float) {
        // A repeated target is ignored, so a running tween is not restarted.
        if (hudTargetY != value) {
            hudTargetY = value
            var tween = hudYTween
            // The first call creates the tween and moves hud straight to the value, so the first
            // position is not animated.
            if (tween == null) {
                tween = TweenFactory.create(hud)
                tween.setDuration(250L)
                hudYTween = tween
                hud.y = value
            }
            tween.setTarget(value)
            // A running tween is cancelled and restarted toward the new target over 250 ms.
            if (tween.isRunning) {
                tween.cancel()
            }
            tween.start()
        }
    }

    /** A tap on the header's location: the app opens the location search. */
    fun handleLocationAction() {
        // The search opens on the main thread, and only if the HUD is not disposed by then.
        AppContext.mainThreadController.post {
            if (!isDisposed) view.actions.openLocationSearch()
        }
    }

    fun attachGame(game: Game) {
        // Throws IllegalStateException if a game is already attached; removeGame likewise throws
        // when there is none.
        check(this.game == null) { "A game is attached already" }
        this.game = game
        addChild(game)
        invalidate()
    }

    fun removeGame() {
        val game = checkNotNull(game)
        removeChild(game)
        this.game = null
        invalidate()
    }

    open fun initialize(preloadTask: PreloadTask) {
        // A second call throws, so the subscriptions below are made only once.
        check(!isInitialized)
        isInitialized = true
        val uiManager = requireStage().uiManager
        val dpiScale = uiManager.dpiScale
        leftGap = floor(4 * dpiScale)
        if (!DeviceProfile.isPhone) {
            leftGap = floor(8 * dpiScale)
        }
        bottomGap = leftGap
        hud = Hud(this)
        hud.name = "hud"
        landscapeNest = LandscapeNest(preloadTask.landscapeContext, preloadTask.landscape)
        log("After LandscapeNest created, landscapeNest=$landscapeNest")
        landscapeNest.onLandscapeChange.add(landscapeChangeCallback)
        val landscape = landscapeNest.landscape
        landscape.onChange.add(landscapeListener)
        updateWarningBox()
        val schemeController = UiSchemeController(uiManager, landscapeNest)
        schemeController.start()
        uiSchemeController = schemeController
        hudReadConflict = HudReadConflict()
        landscapeController = LandscapeController(view, landscapeNest, preloadTask.landscapeContext.renderer)
        // currentLandscape is set to the same landscape that landscapeListener was just added to,
        // so a later change or dispose removes it from the right object.
        landscapeController.attachLandscape(preloadTask.landscape)
        currentLandscape = landscape
        // The nest is added before hud, so the HUD draws above the landscape, and the loading
        // panel is added after it.
        addChild(landscapeNest)
        refreshSwitchController = RefreshSwitchController(this)
        landscapeNest.gestureController.onDoubleTouch.add(::onDoubleTouch)
        addChild(hud)
        // The landscape's loading, its error and Retry.
        addChild(AppLandscapePanel(this))
        copyrightBar = CopyrightBar(this)
        eventBox = EventBox(view)

        val leftLayout = VerticalLayout()
        leftLayout.setGap(leftGap)
        leftContainer = LayoutBox(leftLayout)
        leftContainer.name = "leftContainer"
        leftContainer.setSizeTracking(true)
        leftContainer.onResize.add(invalidateListener)

        val bottomLayout = HorizontalLayout()
        bottomLayout.setGap(bottomGap)
        bottomContainer = LayoutBox(bottomLayout)
        bottomContainer.name = "bottomContainer"
        bottomContainer.setSizeTracking(true)
        bottomContainer.onResize.add(invalidateListener)

        nanoMonitor = NanoMonitor()
        window.onWindowModeChange.add(::onWindowModeChange)
        window.onSafeInsetsChange.add(::onSafeInsetsChange)

        val button = UiButton()
        button.setHudReadConflict(hudReadConflict)
        button.setSkin("round-button")
        val icon = UiAssets.instance.uiAtlas.createSprite("egg")
        icon.scale = 0.4f
        button.setIcon(icon)
        button.onClick.add {
            Threads.main.post {
                window.eggController.onEggClick()
            }
        }
        testButton = button

        // The subclass builds its controls after the layout boxes, hudReadConflict and testButton
        // exist, so it can use them.
        createControls()
        debugPanelController = DebugPanelController(view)
        debugPanelController.start()
        threadController.frameTimer.start()
    }

    fun addGame(game: Game) {
        addChild(game)
        this.game = game
        invalidate()
        // Validates right after invalidating, so the game is laid out at once instead of on the
        // next layout pass.
        validate()
    }

    fun createHeartEffect(): ParticleEffect {
        val effectWidth = width
        var effectHeight = height
        var top = contentTop
        val rootPart = landscape.rootPart
        val content = rootPart.container
        val point = Vector2()
        val landY = rootPart.landY
        point.values[1] = landY
        content.localToGlobal(point, point)
        globalToLocal(point, point)
        val bottom = point.values[1]
        // Without a usable land line, or with one above contentTop, the effect keeps the HUD's
        // full height.
        if (!bottom.isNaN() && contentTop < bottom) {
            effectHeight = bottom - top
        }
        val currentStage = checkNotNull(stage)
        val dpiScale = currentStage.uiManager.dpiScale
        val minHeight = 200 * dpiScale
        // The area is at least 200 * dpiScale tall and grows evenly up and down. For example, at
        // dpiScale 2, with contentTop 300 and land at 450, the height of 150 becomes 400 and the
        // top becomes 175.
        if (effectHeight < minHeight) {
            top -= (minHeight - effectHeight) / 2
            effectHeight = minHeight
        }
        val effect = ParticleEffect(landscapeController.context)
        effect.setSymbolId("Heart")
        effect.x = 0f
        effect.y = top
        effect.width = effectWidth
        effect.height = effectHeight
        val spriteTree = UiAssets.instance.uiAtlas
        val sprite = spriteTree.createSprite(effect.symbolId)
        // Scaled so a heart is about 20 * dpiScale pixels wide, and up to twice that.
        effect.setParticleScale(20 * dpiScale / sprite.width)
        effect.setMaxParticleScale(effect.particleScale * 2f)
        // Particles are dimmer while the landscape context is dimmed.
        effect.setParticleAlpha(if (landscapeContext.isDimmed.value) 0.15f else 0.45f)
        effect.setDuration(6000L)
        effect.setParticleCount(7)
        return effect
    }

    /**
     * Aliases that forward to invalidate and the three fade steps under other names.
     */
    fun update() = invalidate()

    fun updateInteractivity(alpha: Float) = onHudFadeFinish(alpha)

    fun applyGlobalAlpha(alpha: Float) = onHudFadeProgress(alpha)

    fun beginTransition(startAlpha: Float, show: Boolean) = onHudFadeStart(startAlpha, show)

    fun onHudFadeFinish(alpha: Float) {
        val progress = inspectorFolderController.progress
        val open = progress > 0.5
        if (isInspectorTransition) {
            isInspectorTransition = false
            inspectorFolderController.setTransitionActive(false)
            // A folder left exactly at 0 or 1 is finished in place; otherwise it animates to open
            // when past 0.5 and to closed when not.
            if (progress == 0f || progress == 1f) {
                inspectorFolderController.finishTransition()
            } else {
                inspectorFolderController.animateTo(open)
            }
        }
        forecastPanelController.hitArea.isInteractive = true
        timeBarController.hitArea.isInteractive = true
        if (!DeviceProfile.isTablet && window.layoutType != 2) {
            actionsContainer.isInteractive = true
            // On these devices and layouts, the actions box stays visible only if the fade ended
            // above 0.5 alpha.
            actionsContainer.isVisible = alpha > 0.5f
        }
        sidePanel.isInteractive = true
    }

    open fun onHudFadeProgress(alpha: Float) {
        timeBarController.timeBar.thumb.setFadeAlpha(alpha)
        timeBarController.timeBar.alpha = alpha
        forecastPanelController.panel.alpha = alpha
        if (!DeviceProfile.isTablet) {
            actionsContainer.alpha = alpha
        }
        if (sidePanel.isVisible) {
            sidePanel.alpha = alpha
        }
        val banner = banner
        if (banner != null && banner.isVisible) {
            banner.alpha = alpha
        }
        if (isInspectorTransition) {
            // The folder's progress moves by the alpha change since the start, clamped to 0..1.
            // For example, a start progress of 1 with a start alpha of 1 and a current alpha of
            // 0.4 gives 0.4.
            val progress = 1f.coerceAtMost(0f.coerceAtLeast(inspectorStartProgress + alpha - transitionStartAlpha))
            inspectorFolderController.applyProgress(progress)
        }
    }

    /**
     * Adding the button to actionsContainer creates that box first if it does not exist yet.
     */
    protected fun createMoreButton(index: Int): UiButton {
        val dpiScale = requireStage().uiManager.dpiScale
        val button = UiButton()
        val atlas = UiAssets.instance.uiAtlas
        button.setSkin("round-button")
        button.onClick.add(moreButtonClickListener)
        actionsContainer.addChild(button)
        button.setClipping(true)
        button.setIcon(Sprite(atlas.getTexture("ic_more_vert_white_24dp")))
        val padding = 4 * dpiScale
        button.setPaddingX(padding)
        button.setPaddingY(padding)
        button.setHudReadConflict(hudReadConflict)
        return button
    }

    fun onHudFadeStart(startAlpha: Float, show: Boolean) {
        val stage = requireStage()
        transitionStartAlpha = startAlpha
        val isPortrait = stage.isPortrait
        val device = DeviceProfile
        // Phones in landscape orientation get mode 0, which skips the inspector transition.
        val mode = if (device.isPhone && !isPortrait) 0 else 1
        val folder = checkNotNull(inspectorFolderController.folder)
        // A transition starts only when the inspector is animating or set visible, and the
        // folder's open state differs from the requested one.
        val transition = mode != 0 &&
            (inspectorFolderController.isAnimating || UiOptions.Hud.inspector.isVisible) &&
            folder.isOpen != show
        isInspectorTransition = transition
        if (transition) {
            if (!show) {
                inspectorFolderController.folderView.setOpen(false)
            }
            // The transition begins from the folder's state, or from its current progress if it is
            // mid-animation.
            inspectorStartProgress = if (folder.isOpen) 1f else 0f
            if (inspectorFolderController.isAnimating) {
                inspectorStartProgress = inspectorFolderController.progress
            }
            inspectorFolderController.setTransitionActive(true)
            inspectorFolderController.startTransition(show)
        }
        // Hit areas are off during the fade, and the actions box is kept visible so its alpha
        // change can be seen.
        forecastPanelController.hitArea.isInteractive = false
        timeBarController.hitArea.isInteractive = false
        if (!device.isTablet && window.layoutType != 2) {
            actionsContainer.isInteractive = false
            actionsContainer.isVisible = true
        }
        sidePanel.isInteractive = false
    }

    override fun doBeforeChildrenDispose() {
        // Skipped when initialize never ran, because reading the lateinit members would throw.
        if (isInitialized) {
            glass.dispose()
            landscapeNest.gestureController.onDoubleTouch.remove(::onDoubleTouch)
            uiSchemeController.release()
            eventBox.dispose()
            leftContainer.onResize.remove(invalidateListener)
            bottomContainer.onResize.remove(invalidateListener)
            nanoMonitor.dispose()
            debugPanelController.release()
            refreshSwitchController.release()
            landscapeController.release()
            val landscape = currentLandscape
            if (landscape != null) {
                landscape.onChange.remove(landscapeListener)
                currentLandscape = null
            }
            landscapeNest.onLandscapeChange.remove(landscapeChangeCallback)
            alertButton = null
            window.onWindowModeChange.remove(::onWindowModeChange)
            window.onSafeInsetsChange.remove(::onSafeInsetsChange)
        }
    }

    fun showInfo(text: String) {
        // The count rises before the message starts, and each message's finish lowers it once.
        val message = createInfoItem(text)
        message.onFinish.once(object : EventListener<Any?> {
            override fun onEvent(value: Any?) {
                setInfoCount(infoCount - 1)
            }
        })
        setInfoCount(infoCount + 1)
        message.start()
    }

    /**
     * Passes the stage y of the landscape's hud conflict level to [hudReadConflict], -1 when there is none.
     */
    open fun updateHudConflict() {
        // Before the first layout the height is NaN, so no line can be computed yet.
        if (height.isNaN()) {
            return
        }
        // Throws if the landscape has no info.
        val info: LandscapeInfo = checkNotNull(landscape.info)
        val hudConflictLevel = info.manifest.defaultView.hudConflictLevel
        var y = -1
        if (hudConflictLevel != -1) {
            val rootPart = landscape.rootPart
            val content = rootPart.container
            // The manifest level is mapped through the root container into HUD coordinates. For
            // example, height 1000, scale 0.5, pivotY 800, level 600 and vectorScale 2 give 1000 +
            // 0.5 × 400 = 1200.
            y = (height + content.scale * (-content.pivotY + hudConflictLevel * rootPart.vectorScale)).toInt()
        }
        hudReadConflict.update(y)
    }

    override fun doLayout() {
        // The conflict line is recomputed on every layout, as the height or the landscape's
        // transform may have changed.
        updateHudConflict()
    }

    fun setDarkGlassVisible(visible: Boolean) {
        // Order 1 places the dark glass just above hud.
        setDarkGlassVisibleAt(visible, 1)
    }

    fun setDarkGlassVisibleAt(visible: Boolean, order: Int) {
        setGlassVisible(visible, order)
        glass.alpha = 0.5f
        glass.color = 0
        invalidate()
    }

    /**
     * Called by initialize near its end, after the shared containers are built.
     */
    protected abstract fun createControls()

    companion object
}
