package dd

import landscape.LandscapePart
import rs.lib.mp.pixi.Container

/**
 * A landscape's water, from the art at [path]: a part whose [displayObject] holds its [sheets].
 * On attach it builds them (initVisuals), shades them (applyMsheet), finds what it reflects
 * (findReflection) and updates them (updateVisuals). It is frozen in its freeze season.
 */
open class WaterSprite(val path: String) : LandscapePart(path.substringBefore('/')) {
    enum class Season(val id: String) {
        WINTER("winter")
    }

    val sheets = WaterSheets()
    var kind = WaterKind.POND
        private set
    var freezeSeason: Season? = null
        private set
    var width = 0f
        private set
    var height = 0f
        private set
    var hasReflection = true
    var displayObject: Container? = null
        private set

    val scale: Float get() = view.scale

    val isFrozen: Boolean get() = freezeSeason?.id == landscape.context.season.value

    fun setKind(value: WaterKind) {
        kind = value
    }

    fun setFreezeSeason(value: Season) {
        freezeSeason = value
    }

    fun setSize(width: Float, height: Float) {
        this.width = width
        this.height = height
    }

    fun cloneSheet(sheet: WaterMSheet): WaterMSheet = sheet.copy()

    override fun doAttach() {
        val water = Container().also { it.name = name }
        container.addChild(water)
        displayObject = water
        initVisuals()
        sheets.sheet?.let { applyMsheet(it) }
        findReflection()
        updateVisuals()
    }

    override fun doDetach() {
        displayObject?.let { it.parent?.removeChild(it) }
        displayObject = null
    }

    protected open fun initVisuals() {
    }

    protected open fun applyMsheet(msheet: WaterMSheet) {
    }

    protected open fun updateVisuals() {
    }

    protected open fun findReflection() {
        sheets.reflection = null
    }
}
