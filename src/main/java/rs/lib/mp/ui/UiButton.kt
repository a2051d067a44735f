package rs.lib.mp.ui

import app.control.Control
import math.Vector2
import rs.core.event.ObservableValue
import fonts.FontManager
import rs.lib.mp.pixi.InteractionEvent
import rs.lib.mp.pixi.MotionEvent
import rs.lib.mp.pixi.Sprite
import rs.lib.mp.pixi.Texture
import text.TextField
import text.TextStyle
import widget.HudReadConflict

/**
 * A button of the UI (it takes touches): a skin behind an optional [content], icon and label. A press selects it, a
 * tap on it runs [doTap] (a selectable button flips [isChecked]), [onPressed] and [onClick]; a
 * press held for [LONG_TAP_MS] is a long tap.
 */
open class UiButton(private val content: Control? = null) : Control() {
    val onClick = ObservableValue<UiButton>()

    /** [onClick] under the name the callers use. */
    val onAction: ObservableValue<UiButton>
        get() = onClick

    val clickSignal: ObservableValue<UiButton>
        get() = onClick

    /** The names of the UI scheme's properties the button takes its alpha and colour from. */
    var alphaProperty = "alpha"
    var colorProperty = "color"

    /** [alphaProperty] and [colorProperty] under the names the transparent item sets them by ("alpha", "color"). */
    fun setPressedMode(value: String) {
        alphaProperty = value
    }

    fun setHoverMode(value: String) {
        colorProperty = value
    }

    /** How the label is set: its colour and caption. */
    val textFormat = TextFormat()

    inner class TextFormat {
        fun setColor(value: Int) {
            label.color = value
        }

        fun setCaption(value: String) = setText(value)
    }

    /** The label, under the name the panels use for its layout (its max width). */
    val textLayout: TextField?
        get() = label

    /** Where the content sits: 1 start, 2 centre, 3 end. */
    var alignment = 1
        private set

    fun setAlignment(value: Int) {
        alignment = value
        invalidate()
    }

    var isBold = false
        private set

    fun setBold(value: Boolean) {
        isBold = value
        invalidate()
    }

    @get:JvmName("skinValue")
    var skin = AlphaSkin()
        private set

    fun getSkin(): AlphaSkin = skin
    var skinTemplate: AlphaSkin? = null
        set(value) {
            field = value
            if (value != null) {
                skin.copyFrom(value)
                skin.apply()
            }
        }
    private var styleName = "default"
    private var iconView: Sprite? = null
    private var labelField: TextField? = null
    private var selected = false
    var isHighlighted = false
        private set
    private var pressTimeMs = 0L
    private var hudReadConflict: HudReadConflict? = null
    private val conflictListener: () -> Unit = { updateConflict() }
    var isSelectable = false
    @set:JvmName("hoverableValue")
    var isHoverable = false
    var isClickable = true

    @set:JvmName("focusableValue")
    var isFocusable = false

    fun setHoverable(value: Boolean) {
        isHoverable = value
    }

    fun setFocusable(value: Boolean) {
        isFocusable = value
    }
    var isHit = false
        private set
    @JvmField
    var minWidth = 0f
    var minHeight = 0f
        private set
    var paddingX = 0f
        private set
    var paddingY = 0f
        private set
    var isChecked = false
        set(value) {
            if (field == value) return
            field = value
            if (value) skin.startHighlight() else skin.stopHighlight()
        }

    @get:JvmName("iconValue")
    var icon: Texture?
        get() = iconView?.texture
        set(value) {
            val view = iconView
            if (view == null) {
                if (value != null) setIcon(Sprite(value))
                return
            }
            view.texture = value
            view.width = value?.width?.toFloat() ?: 0f
            view.height = value?.height?.toFloat() ?: 0f
            invalidate()
        }

    /** The label, made on first use. */
    val label: TextField
        get() = labelField ?: TextField(stage?.uiManager?.fontStyle ?: TextStyle(FontManager.defaultFont(), 16)).also {
            labelField = it
            addChild(it)
        }

    init {
        isInteractive = true
        addChild(skin)
        if (content != null) addChild(content)
        onMotion.add { e: MotionEvent -> onButtonMotion(e) }
    }

    fun getContent(): Control? = content

    open fun getStyleName(): String = styleName

    fun setSkin(styleName: String) = setStyleName(styleName)

    open fun setStyleName(value: String) {
        styleName = value
    }

    open fun isSelected(): Boolean = selected

    open fun setSelected(value: Boolean) {
        if (selected == value) return
        selected = value
        invalidate()
    }

    /** The pressed look, while the pointer is down on the button. */
    fun setHighlighted(value: Boolean) {
        if (isHighlighted == value) return
        isHighlighted = value
        if (value) skin.startHighlight() else if (!isChecked) skin.stopHighlight()
    }

    fun setIcon(sprite: Sprite) {
        iconView?.let { removeChild(it) }
        iconView = sprite
        addChild(sprite)
        invalidate()
    }

    /** The icon's view, made (empty) on first use. */
    fun getIcon(): Sprite = iconView ?: Sprite().also { setIcon(it) }

    /** The skin's colour, in place of the scheme's. */
    fun setColor(value: Int) {
        skin.colorKey = null
        skin.colorValue = value
        skin.apply()
    }

    /** Lays the button out again (a new icon or label) and applies its skin. */
    fun update() {
        relayout()
        skin.apply()
    }

    fun setText(value: String) {
        label.text = value
        invalidate()
    }

    /** Builds the label of a text button. */
    fun initialize() {
        label
        invalidate()
    }

    fun init() = initialize()

    fun setup() = initialize()

    fun getTextField(): TextField = label

    fun setMinWidth(value: Float) {
        minWidth = value
        invalidate()
    }

    /** The widest the button grows (0: no limit). */
    private var maxWidth = 0f

    fun setMaxWidth(value: Float) {
        maxWidth = value
        invalidate()
    }

    fun setMinHeight(value: Float) {
        minHeight = value
        invalidate()
    }

    fun setPaddingX(value: Float) {
        paddingX = value
        invalidate()
    }

    fun setPaddingY(value: Float) {
        paddingY = value
        invalidate()
    }

    fun setHudReadConflict(value: HudReadConflict?) {
        hudReadConflict?.onChange?.remove(conflictListener)
        hudReadConflict = value
        value?.onChange?.add(conflictListener)
        updateConflict()
    }

    /** Over the landscape's readable zone the skin turns fully opaque. */
    private fun updateConflict() {
        val conflict = hudReadConflict ?: return
        if (stage == null) return
        val bottom = localToGlobal(Vector2(0f, height)).y
        skin.alphaValue = if (conflict.isConflict(bottom)) 1f else skinTemplate?.alphaValue ?: Float.NaN
        skin.apply()
    }

    /** Places the icon, the label and the content over the skin, and measures the button. */
    override fun doLayout() {
        var w = 0f
        var h = 0f
        content?.let {
            it.validate()
            it.x = paddingX
            it.y = paddingY
            w = it.width
            h = it.height
        }
        iconView?.let {
            it.x = paddingX
            it.y = paddingY
            w = maxOf(w, it.width * it.scaleX)
            h = maxOf(h, it.height * it.scaleY)
        }
        labelField?.let {
            it.x = paddingX + w
            it.y = paddingY
            w += it.width
            h = maxOf(h, it.height)
        }
        setMeasuredSize(maxOf(minWidth, w + 2 * paddingX).let { if (maxWidth > 0f) minOf(it, maxWidth) else it }, maxOf(minHeight, h + 2 * paddingY))
        skin.width = width
        skin.height = height
        updateConflict()
    }

    open fun onPressed() {
    }

    protected open fun doTap(e: InteractionEvent) {
        if (isSelectable) {
            isChecked = !isChecked
        }
        onPressed()
        onClick.dispatch(this)
    }

    protected open fun doLongTap(e: InteractionEvent) {
    }

    private fun onButtonMotion(e: MotionEvent) {
        if (!isInteractive || !isClickable) return
        val at = globalToLocal(Vector2(e.x, e.y))
        isHit = at.x >= 0 && at.y >= 0 && at.x < width && at.y < height
        when {
            e.isDown() -> {
                pressTimeMs = System.currentTimeMillis()
                setHighlighted(true)
            }
            e.isMove() -> setHighlighted(isHit)
            e.isUp() || e.isCancel() -> {
                setHighlighted(false)
                if (e.isTap()) {
                    val event = InteractionEvent(e)
                    if (System.currentTimeMillis() - pressTimeMs >= LONG_TAP_MS) doLongTap(event) else doTap(event)
                }
            }
        }
    }

    override fun doStageAdded() {
        super.doStageAdded()
        skin.apply()
    }

    companion object {
        const val LONG_TAP_MS = 500L
    }
}
