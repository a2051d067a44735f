/*
 * Abstract landscape actor whose visible body is a CreatureBody drawn into the actor's own
 * container. Scale is split across fields: scaleFactor drives the actor's own scale, while
 * baseScale and depthScale are pushed into the body as a scale with the actor's scale divided out,
 * and every direction or scale change recomputes the velocity fields vx and vz. Because body is
 * lateinit, attachBody must run before any scaling, color or disposal call touches it. While
 * added, the actor listens to the landscape context signal and reapplies its color transform when
 * colors change; disposal releases body, script and parent link.
 */
package landscape.creature

import app.weather.WeatherState
import color.ColorTransformUtil
import yo.lib.mp.gl.landscape.context.LandscapeContextDelta
import math.Vector2
import kotlin.math.abs
import rs.core.event.Event
import rs.core.event.EventListener
import rs.core.severe
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.Rectangle
import app.core.DebugFlags
import yo.lib.mp.gl.landscape.actor.LandscapeActor

/**
 * A null landscape view from the context makes construction throw IllegalStateException.
 */
abstract class Creature(creatureContext: CreatureContext) : LandscapeActor(
    creatureContext.landscapeView() ?: throw IllegalStateException("Required value was null."),
    Container()
) {
    protected lateinit var body: CreatureBody
    var anchorY: Float = Float.Companion.NaN
    @JvmField
    var anchorX: Float = 0f
    @JvmField
    var keepPosition: Boolean = false
    @JvmField
    var lastX: Float = Float.Companion.NaN
    @JvmField
    var lastY: Float = Float.Companion.NaN

    @JvmField
    var depthScale: Float = 1f

    var isFixedDirection: Boolean = false

    var baseScale: Float = 1f
        set(value) {
            // Skipping equal values avoids a needless body rescale; a real change before
            // attachBody throws because body is still uninitialized.
            if (field == value) return
            field = value
            updateBodyScale()
        }

    private fun updateBodyScale() {
        // The actor's own scale is divided out so only baseScale and depthScale reach the body,
        // and abs keeps a mirrored (negative) actor scale from flipping it; e.g. baseScale 2,
        // depthScale 0.5, actor scale -2, unitScale 1 gives 2*0.5/2/1 = 0.5.
        val scale = baseScale * depthScale / abs(getScale()) / DebugFlags.unitScale
        body.applyScale(scale)
    }

    var scaleFactor: Float = 1f
        set(value) {
            if (field == value) return
            field = value
            // Routed through setScale so vx, vz and the body scale are refreshed too.
            setScale(value)
        }
    @JvmField
    var widthScale: Float = 1f
    var isFrozen: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            // onFrozenChanged fires only on a real change, never for a repeated value.
            onFrozenChanged(value)
        }
    var isActive: Boolean = true

    /**
     * Computed once on first read, so a createPivot override runs at most once per creature, never
     * during construction, and later state changes do not alter the pivot.
     */
    private val pivotLazy = lazy { computePivot() }
    val pivot: Vector2
        get() = pivotLazy.value

    protected var weatherCache: WeatherState? = null

    init {
        setInteractive(true)
        if (landscapeView.hasProjector()) {
            setProjector(landscapeView.projector())
        }
        if (creatureContext.weatherState() != null) {
            this.weatherCache = creatureContext.weatherState()
        }
        isZOrderUpdateEnabled = true
        toDisposeOnExit = false
    }

    protected open fun onUpdate() {
    }

    private fun forwardUpdate() {
        onUpdate()
    }

    protected open fun onContextChanged(e: Event) {
        if (isDisposed) {
            return
        }
        // Event data other than a LandscapeContextDelta makes this cast throw ClassCastException.
        val delta = e.data as LandscapeContextDelta
        if (delta.full || delta.colorsChanged) {
            applyColorTransform()
        }
    }

    /**
     * Kept in a field so doDispose can hand remove the same instance that attachBody added; a
     * fresh lambda would not match.
     */
    private val invalidateHandler: () -> Unit = {
        forwardUpdate()
    }

    /**
     * Stored for the same reason: doRemoved must remove the very listener doAdded registered.
     */
    private val eventListener = object : EventListener<Event> {
        override fun onEvent(value: Event) {
            this@Creature.onContextChanged(value)
        }
    }

    fun attachBody(value: CreatureBody) {
        body = value
        // Body context changes are forwarded to onUpdate through invalidateHandler.
        body.contextChanged().add(invalidateHandler)
    }

    protected open fun onFrozenChanged(isFrozen: Boolean) {
        // nothing to do
    }

    private fun computePivot(): Vector2 {
        return createPivot()
    }

    fun getBodyPart(): CreatureBody {
        return body
    }

    open fun createPivot(): Vector2 {
        return Vector2(0f, 0f)
    }

    override fun getDirection(): Int {
        return super.getDirection()
    }

    override fun getScale(): Float {
        return super.getScale()
    }

    override fun setDirection(value: Int) {
        super.setDirection(value)
        updateVx()
        updateVz()
    }

    override fun setScale(value: Float) {
        super.setScale(value)
        updateVx()
        updateVz()
        updateBodyScale()
    }

    override fun applyColorTransform() {
        if (!landscapeView.hasProjector()) return
        // Color depends on depth relative to the projector scale; e.g. worldZ 300 with projector
        // scale 100 gives viewScale 3. The body's transform is requested, filled from the context,
        // then applied, in that order.
        val viewScale = worldZ / landscapeView.projector().scale
        val ourColorTransform = body.colorHolder.requestColorTransform()
        ColorTransformUtil.applyTransform(landscapeView.getContext(), ourColorTransform, viewScale)
        body.colorHolder.applyColorTransform()
    }

    fun updateVx() {
        // e.g. baseScale 1.5, zScale 2 and a direction sign of -1 give vx = -3.
        vx = baseScale * zScale * getDirectionSign()
    }

    fun updateVz() {
        // e.g. baseScale 2, depthScale 0.5, widthScale 0.5 and sign 1 give vz = 2.
        vz = baseScale * depthScale / widthScale * getDirectionSign()
    }

    override fun doAdded() {
        super.doAdded()
        landscapeView.getContext().contextChangedSignal.add(eventListener)
        // A too-narrow creature is only logged; adding still continues.
        if (width < 1) {
            severe("width < 1")
        }
        // Applied at once so the creature does not wait for the next context change to get its
        // colors.
        applyColorTransform()
    }

    override fun doDispose() {
        body.dispose()
        body.contextChanged().remove(invalidateHandler)
        val parent = parent
        if (parent != null && parent != null) {
            parent.removeChild(this)
        }
        // Copied to a local so the nullable property can be checked and used; a running script is
        // cancelled before the slot is cleared.
        val currentScript = script
        if (currentScript != null) {
            if (currentScript.isRunning) {
                currentScript.cancel()
            }
            script = null
        }
        super.doDispose()
    }

    override fun doRemoved() {
        landscapeView.getContext().contextChangedSignal.remove(eventListener)
        super.doRemoved()
    }

    fun setSize(width: Float, height: Float) {
        setWidth(width)
        setHeight(height)
        // The hit rectangle is in unscaled local units, centered horizontally and extending upward
        // from the origin; e.g. width 40, height 20, scale 2 gives the rect (-10, -10, 20, 10).
        val ownWidth = width / getScale()
        val ownHeight = height / getScale()
        setHitRect(Rectangle(-ownWidth / 2.0f, -ownHeight, ownWidth, ownHeight))
    }

    companion object {
        @JvmField
        var creatureCount: Int = 0
    }
}
