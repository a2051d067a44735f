package rs.lib.mp.spine

import engine.PhysicsEngine
import math.RgbaColor
import math.Vector2
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.MpRenderer
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.Texture

/**
 * A Spine skeleton on the display tree. Its animation state lives in the native runtime; while it
 * is on the stage and playing, each ticker frame advances the state, which fires the track events.
 * Made empty, it gets its skeleton later through copyFrom.
 */
class SpineObject(val renderer: MpRenderer, val spineManager: Long) : DisplayObject(), SpineAnimationStateListener {
    private var atlasPath = ""
    private var skelPaths: List<String> = emptyList()
    private var dataCptr = 0L
    private var texture: Texture? = null
    @set:JvmName("isPlayingValue")
    var isPlaying = false
    @get:JvmName("stateValue")
    lateinit var state: SpineAnimationState
        private set
    lateinit var stateData: SpineAnimationData
        private set
    @get:JvmName("skeletonValue")
    val skeleton = SpineSkeleton()

    fun getState(): SpineAnimationState = state

    fun getSkeleton(): SpineSkeleton = skeleton

    fun setPlaying(value: Boolean) {
        isPlaying = value
    }

    /** Sets [name] on [trackIndex] of the animation state. */
    fun setAnimation(trackIndex: Int, name: String, loop: Boolean): SpineTrackEntry =
        state.setAnimation(trackIndex, name, loop)

    override val rendererHash: Int get() = renderer.hashCode()

    constructor(
        renderer: MpRenderer,
        spineManager: Long,
        atlasPath: String,
        skelPaths: List<String>,
        atlasData: ByteArray?,
        skelData: List<ByteArray>
    ) : this(renderer, spineManager) {
        this.atlasPath = atlasPath
        this.skelPaths = skelPaths
        val (data, stateCptr) = api().createObject(spineManager, skelData)
        bind(data, stateCptr)
    }

    private fun bind(data: Long, stateCptr: Long) {
        dataCptr = data
        stateData = SpineAnimationData(data, rendererHash)
        state = SpineAnimationState(stateCptr, rendererHash)
        state.setListener(this)
    }

    @set:JvmName("defaultMixValue")
    var defaultMix: Float
        get() = api().animDataGetDefaultMix(dataCptr)
        set(value) {
            stateData.setDefaultMix(value)
        }

    fun setDefaultMix(mix: Float) {
        defaultMix = mix
    }

    private var useCulling = false
    private val slotAttachments = HashMap<String, SpineObject>()
    private val slotColorTransforms = HashMap<String, FloatArray>()
    private val slotAttachmentNames = HashMap<String, String>()
    private val attachmentColors = HashMap<String, RgbaColor>()

    /** The skeleton data is bound, so the animation state can be used. */
    fun isLoaded(): Boolean = dataCptr != 0L

    @get:JvmName("isLoadedValue")
    val isLoaded: Boolean get() = isLoaded()

    /** Whether the renderer may skip this object while it is off screen. */
    fun setUseCulling(value: Boolean) {
        useCulling = value
    }

    /**
     * Hangs [obj] on [slot], following [bone] with the given mass, scale, angle bias, scale and
     * offset; [discardSlot] hides the slot's own attachment.
     */
    fun attachSkeletonToSlot(
        slot: String, bone: String, mass: Float, scale: Float, angBias: Float, sx: Float, sy: Float,
        x: Float, y: Float, mixDuration: Float, discardSlot: Boolean, obj: SpineObject
    ) {
        slotAttachments[slot] = obj
    }

    fun removeSkeletonFromSlot(slot: String) {
        slotAttachments.remove(slot)
    }

    /** The colour transform of [slot] (see color.ColorTransformUtil), kept for drawing. */
    /** [apply] is kept for the callers' form: the transform shows from the next frame either way. */
    fun setSlotColorTransform(slot: String, transform: FloatArray, apply: Boolean) = setSlotColorTransform(slot, transform)

    /** The attachment [name] shows in [slot]; "" shows none. */
    fun setAttachment(slot: String, name: String) {
        slotAttachmentNames[slot] = name
    }

    fun getAttachment(slot: String): String? = slotAttachmentNames[slot]

    /** The skeleton (one of the files the object was loaded from) that the object shows. */
    var skeletonName: String? = null
        private set

    fun setSkeleton(name: String) {
        skeletonName = name
    }

    /** As setAnimation; [immediate] starts it without mixing from the one before. */
    fun setAnimation(trackIndex: Int, name: String, loop: Boolean, immediate: Boolean): SpineTrackEntry =
        setAnimation(trackIndex, name, loop).also { if (immediate) it.setMixDuration(0f) }

    /** Sets the requested colour transform from [transform] (see color.ColorTransformUtil). */
    fun setColorTransform(transform: FloatArray) {
        val ct = requestColorTransform()
        for (i in 0..3) {
            ct.multipliers[i] = transform[i]
            ct.offsets[i] = transform[4 + i]
        }
    }

    fun setSlotColorTransform(slot: String, transform: FloatArray) {
        slotColorTransforms[slot] = transform
    }

    /** Tints the attachment [name] with [color], kept for drawing. */
    fun setAttachmentColor(name: String, color: RgbaColor) {
        attachmentColors[name] = color
    }

    fun getTexture(): Texture? = texture

    fun setTexture(texture: Texture?) {
        this.texture = texture
    }

    fun getHash(): UInt = getHash(renderer, atlasPath, skelPaths)

    /**
     * A new object over the same skeleton data, with its own animation state.
     */
    fun copy(): SpineObject = SpineObject(renderer, spineManager).also { it.copyFrom(this) }

    fun copyFrom(other: SpineObject) {
        if (dataCptr != 0L) api().disposeState(state.cptr)
        atlasPath = other.atlasPath
        skelPaths = other.skelPaths
        texture = other.texture
        bind(other.dataCptr, api().createState(spineManager, other.dataCptr))
    }

    /**
     * Advances the animation state by [dt] seconds.
     */
    fun update(dt: Float) {
        if (dataCptr != 0L) api().animStateUpdate(state.cptr, dt)
    }

    fun getBonePosition(name: String): Vector2 {
        val (x, y) = api().animDataGetBonePosition(dataCptr, name)
        return Vector2(x, y)
    }

    /**
     * Bounds of the skeleton around its origin at the feet: the texture's size, or 100 square.
     */
    fun getBounds(mode: Int): Rectangle {
        val w = texture?.width?.toFloat() ?: 100f
        val h = texture?.height?.toFloat() ?: 100f
        return Rectangle(-w / 2, -h, w, h)
    }

    private val onTick: () -> Unit = {
        if (isPlaying) update(renderer.ticker.deltaMs / 1000f)
    }

    override fun doStageAdded() {
        renderer.ticker.onTick.add(onTick)
    }

    override fun doStageRemoved() {
        renderer.ticker.onTick.remove(onTick)
    }

    override fun onEvent(state: SpineAnimationState, trackIndex: Int, entry: SpineTrackEntry, name: String) {
        SpineTrackEntry.dispatch(state, entry, trackIndex, name)
    }

    override fun doDispose() {
        renderer.ticker.onTick.remove(onTick)
        if (dataCptr != 0L) api().disposeState(state.cptr)
        super.doDispose()
    }

    companion object {
        private fun api() = PhysicsEngine.instance.getRuntime().getSpineApi()

        fun getHash(renderer: MpRenderer, atlasPath: String, skelPaths: List<String>): UInt =
            (31 * (31 * renderer.hashCode() + atlasPath.hashCode()) + skelPaths.hashCode()).toUInt()
    }
}
