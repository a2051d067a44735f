/*
 * A location button for the HUD header showing a title, an optional subtitle, a geo-location icon
 * and, in some modes, a search icon in a horizontal row. updateLayout derives a width budget from
 * the UI scale, picks the title text, fits both texts, sets icon visibility and reapplies colors.
 * Colors come from colorKey and alphaKey, with white and full alpha while selected. Stage add and
 * removal attach and detach the UI-manager, motion and location listeners as a pair. Motion events
 * drive the press highlight, and a tap clears it and dispatches deferredUpdates.
 */
package app.landscape.hud

import assets.UiAssets
import motion.TweenFactory as Tweens
import rs.lib.mp.ui.AlphaSkin
import app.locale.ErrorMessages
import app.logging.AppLogger
import tween.Tween
import text.TextFieldFactory as TextFactory
import text.TextField
import rs.core.event.Event
import rs.core.event.EventListener
import rs.core.event.Signal
import rs.core.severe
import rs.lib.mp.pixi.InteractionEvent
import rs.lib.mp.pixi.MotionEvent
import rs.lib.mp.pixi.Sprite
import rs.lib.mp.pixi.TextLayoutHelper
import rs.lib.mp.ui.UiButton
import rs.lib.mp.ui.LayoutContainer as RsFlowContainer
import layout.HorizontalLayout
import layout.VerticalLayout
import landscape.ui.HeaderLocationView

class LocationButton(private val view: HeaderLocationView) : UiButton(createContainer()) {
  private var alphaKey: String? = null
  private var colorKey: String? = null
  /**
   * NaN marks that no position has been set yet, so the first setYPosition can place the button
   * without animating.
   */
  private var yPosition = Float.NaN
  private var highlighted = false
  private var maxWidth = Float.NaN
  private val locationName = "LocationButton"
  val locationText: TextField
  private val subtitleText: TextField
  private val geoLocationIcon: Sprite
  private var searchIcon: Sprite? = null
  private val locationBox: RsFlowContainer

  /**
   * Created on first use because it moves this button, and it is reused for every later move.
   */
  private val tween: Tween by lazy {
    val t = Tweens.createMoveY(this)
    t.setDuration(250)
    t
  }

  companion object {
    private fun createContainer(): RsFlowContainer {
      val layout = HorizontalLayout()
      layout.setVerticalAlign(2)
      val container = RsFlowContainer(layout)
      container.name = "container"
      return container
    }
  }

  init {
    isInteractive = true
    setFocusable(true)
    setHoverable(true)

    val stageModel = UiAssets.instance
    val iconAtlas = stageModel.getUiAtlas()
    val uiManager = view.getHudStage().getUiManager()
    val scaleFactor = uiManager.getScaleFactor()

    // The content is the container from createContainer, which is why the casts to RsFlowContainer
    // and HorizontalLayout below hold.
    val content = checkNotNull(getContent())

    content as RsFlowContainer

    val layout = content.getLayout() as HorizontalLayout
    layout.setGap(8f * scaleFactor)
    layout.setPaddingLeft(16f * scaleFactor)
    layout.setPaddingRight(16f * scaleFactor)


    geoLocationIcon = Sprite(iconAtlas.getTexture("geo-location-arrow"))
    content.addChild(geoLocationIcon)

    val fontStyles = uiManager.getFontStyles()
    locationBox = RsFlowContainer(VerticalLayout().apply {
      setHorizontalAlign(4)
    })
    locationBox.name = "location"
    content.addChild(locationBox)

    val textFactory = TextFactory
    locationText = textFactory.create(fontStyles.getTitleStyle())
    locationText.text = "?"

    locationBox.addChild(locationText)
    subtitleText = textFactory.create(fontStyles.getSubtitleStyle())
    subtitleText.text = "?"
    subtitleText.isVisible = false
    locationBox.addChild(subtitleText)

    updateVisibility()

    // The search icon is decided once at construction; later mode changes neither add it nor
    // remove it.
    if (view.getMode() != 2 && view.getScreen().windowMode == 0) {
      searchIcon = Sprite(iconAtlas.getTexture("search"))
      content.addChild(searchIcon!!)
    }

  }

  override fun isSelected(): Boolean {
    return super.isSelected()
  }

  /**
   * Only stores the key, with no repaint; the new key takes effect at the next applyColors.
   */
  fun setAlphaKey(value: String?) {
    if (alphaKey == value) return
    alphaKey = value
  }

  override fun setSelected(value: Boolean) {
    super.setSelected(value)
    applyColors()
  }

  fun setColorKey(value: String?) {
    if (colorKey == value) return
    colorKey = value
  }

  /**
   * A repeated value returns early. The first call snaps y directly, and every accepted value
   * restarts the tween toward the target, cancelling any run already in progress.
   */
  fun setYPosition(value: Float) {
    val old = yPosition
    if (old == value) return
    if (old.isNaN()) {
      y = value
    }
    yPosition = value

    tween.setTargetY(value)
    if (tween.isRunning()) {
      tween.cancel()
    }
    tween.start()
  }

  /** Shows the skin only while the button takes taps. */
  private fun updateVisibility() {
    skin.visible = isInteractive
  }

  fun updateLayout() {
    val model = view.getContext().location
    val info = model.sentParentInfo
    val stageModel = requireStage()
    val scalefactor = stageModel.getUiManager().getScaleFactor()
    val gap = scalefactor * 8
    // Example at scale 2: total 800, gap 16, icon padding 24. With a 48-wide search icon, 800 − 48
    // − 48 = 704. A visible 40-wide geo icon then leaves 704 − 40 − 16 = 648.
    val totalWidth = scalefactor * 400
    val iconPadding = scalefactor * 12
    var maxWidth = totalWidth
    if (searchIcon != null) {
      maxWidth -= searchIcon!!.width + iconPadding * 2
    }
    if (geoLocationIcon.isVisible) {
      maxWidth = maxWidth - geoLocationIcon.width - gap
    }
    this.maxWidth = maxWidth

    // A tiny budget is logged but not clamped, and the layout continues with it.
    if (maxWidth < 10) {
      AppLogger.logError(
        IllegalStateException(
          "HeaderLocationButton.maxWidth is small, maxWidth=$maxWidth, getIconWidth()=${width}" +
          ", gap=$gap, searchIcon=${searchIcon?.width}, geoLocationIcon=${geoLocationIcon.width}"
        )
      )
    }
    locationText.setOverflowMode(2)
    var text = info?.name ?: "?"
    // Once the sent location is loaded and the button is interactive, the prompt replaces the
    // place name.
    if (model.isSentLoaded && isInteractive) {
      text = ErrorMessages.get("Tap to search for a location")
    }
    if (locationText.text != text) {
      locationText.text = text
    }

    var subtitleText = model.sentInfo?.getSubtitle()
    // The subtitle shows only when one exists and the sent location is not loaded.
    val subtitleVisible = subtitleText != null && !model.isSentLoaded
    if (this.subtitleText.isVisible != subtitleVisible) {
      this.subtitleText.isVisible = subtitleVisible
    }
    val uiRenderServiceHelper = TextLayoutHelper
    uiRenderServiceHelper.fitText(locationText, text, maxWidth)
    if (this.subtitleText.isVisible) {
      uiRenderServiceHelper.fitText(this.subtitleText, subtitleText, maxWidth)
    }

    locationBox.relayout()
    locationBox.invalidate()
    geoLocationIcon.visible = model.isNeedsRecompute()
    searchIcon?.isVisible = isInteractive
    applyColors()
    checkNotNull(getContent()).relayout()
    checkNotNull(getContent()).invalidate()
    updateVisibility()
    invalidate()
  }

  private fun applyColors() {
    // Requires a stage. When not selected, colorKey and alphaKey must both be set or checkNotNull
    // throws.
    val stage = checkNotNull(stage)
    val uiManager = stage.getUiManager()
    var color = 0
    if (isSelected()) {
      color = 0xffffff
    } else {
      color = uiManager.getColor(checkNotNull(colorKey))
    }
    var alpha = if (isSelected()) 1f else uiManager.getAlpha(checkNotNull(alphaKey))
    // Alpha is halved when the world is disabled, so an unselected alpha of 0.8 becomes 0.4.
    if (!isWorldEnabled) {
      alpha *= 0.5f
    }
    locationText.multColor = color
    locationText.alpha = alpha
    subtitleText.multColor = color
    subtitleText.alpha = alpha
    geoLocationIcon.color = color
    geoLocationIcon.alpha = alpha
    searchIcon?.let {
      it.color = color
      it.alpha = alpha
    }
  }

  private val settingsListener: (Event) -> Unit = { updateLayout() }

  private val colorUpdateListener = EventListener<Any?> { applyColors() }

  /**
   * Down starts the highlight, move makes it follow whether the pointer still hits, and up ends
   * it; all are ignored while the button is not interactive.
   */
  private val motionListener = EventListener<MotionEvent> { event ->
    if (!isInteractive) return@EventListener
    if (event.isDown()) {
      onHoverStart()
    } else if (event.isMove()) {
      onHitChanged()
    } else if (event.isUp()) {
      onHoverEnd()
    }
  }

  private fun onHoverStart() {
    setHighlighted(true)
  }

  /**
   * When the release lands on the button, the skin highlight is also cleared and deferredUpdates
   * fires.
   */
  private fun onHoverEnd() {
    setHighlighted(false)
    if (isHit) {
      clearHighlight()
    }
  }

  private fun onHitChanged() {
    setHighlighted(isHit)
  }

  @JvmField
  var deferredUpdates = Signal()

  /**
   * deferredUpdates is dispatched even when no skin highlight was active.
   */
  private fun clearHighlight() {
    if (highlighted) {
      disableHighlight()
    }
    deferredUpdates.dispatch()
  }

  /**
   * The flag is set even off stage, but the skin and layout change only once a stage exists.
   */
  fun enableHighlight() {
    highlighted = true
    if (stage == null) return
    ((getSkin() as AlphaSkin).startHighlight())
    updateLayout()
  }

  fun disableHighlight() {
    // Calling this while not highlighted is reported as severe and changes nothing.
    if (!highlighted) {
      severe("Not in highlight state")
      return
    }
    highlighted = false
    ((getSkin() as AlphaSkin).stopHighlight())
    updateLayout()
  }


  override fun doAfterChildrenAdded() {
    // updateLayout needs the stage, so a missing one fails here at once.
    stage ?: error("stage is null")
    updateLayout()
  }

  override fun doSetInteractive(value: Boolean) {
    // Off stage, layout is skipped because updateLayout requires a stage.
    if (stage == null) return
    updateLayout()
  }

  override fun doStageAdded() {
    super.doStageAdded()
    checkNotNull(stage).getUiManager().getOnChange().add(colorUpdateListener)
    onMotion.add(motionListener)
    view.getContext().location.onChange.add(settingsListener)
  }

  override fun doStageRemoved() {
    super.doStageRemoved()
    checkNotNull(stage).getUiManager().getOnChange().remove(colorUpdateListener)
    onMotion.remove(motionListener)
    view.getContext().location.onChange.remove(settingsListener)
  }

  /**
   * Marking the event consumed stops it from being handled further.
   */
  override fun doTap(e: InteractionEvent) {
    clearHighlight()
    e.consumed = true
  }

  override fun doLongTap(e: InteractionEvent) {
    // do nothing
  }

  override fun getDebugName(): String = locationName


}
