/*
 * Renders the pond as a water sprite with a wave sheet and an optional reflection. Temperature
 * drives how it looks: the alpha comes from a curve over absolute temperature and falls to 0 when
 * frozen, and the intensity is mapped from 0–20 degrees to 0.4–0.7.
 */
package app.scene

import dd.WaterKind
import dd.WaterMSheet
import dd.WaterSprite
import i5.Interp
import kotlin.math.abs
import n7.CurveModel
import n7.CurvePoint
import rs.lib.mp.pixi.Rectangle
import text.util.CacheBuster

class PondWater : WaterSprite("pond_water/water_part") {
    /**
     * Keyed by absolute temperature; for example, 10 degrees gives 0.004.
     */
    private val depthModel: CurveModel = CurveModel(
        arrayOf(
            CurvePoint(0f, 0.002f),
            CurvePoint(10f, 0.004f),
            CurvePoint(15f, 0.001f)
        )
    )

    init {
        setKind(WaterKind.POND)
    }

    private fun computeAlpha(): Float {
        // For example, 10 degrees maps to 0.55.
        return Interp.map(landscape.temperature, 0f, 20f, 0.4f, 0.7f)
    }

    private fun computeWaterLevel(): Float {
        val temp = landscape.temperature
        // For example, at -10 or 10 degrees (not frozen) this gives 0.004 × 0.03 = 0.00012.
        return if (isFrozen) 0f else depthModel.valueAt(abs(temp)) * 0.03f
    }

    override fun initVisuals() {
        val scale = scale
        sheets.rect = Rectangle(
            WATER_RECT.x * scale,
            WATER_RECT.y * scale,
            WATER_RECT.width * scale,
            WATER_RECT.height * scale
        )
        setSize(1040f, 1140f)
        val renderer = landscape.renderer
        val msheet = WaterMSheet(renderer)
        sheets.addSheet(msheet)
        msheet.setRadius(5f * scale)
        msheet.duration = 1800L
        msheet.amplitude = 120f
        msheet.setDepth(120f)
        msheet.setOffsetY(210f * scale)
        msheet.setX(165f * scale)
        msheet.setWidth(330f * scale)
        msheet.setHeight(300f)
        msheet.setSpeed(920f)
        // The reflection copies the main sheet but is narrower (40 × scale) and has an amplitude
        // of 20.
        if (this.hasReflection) {
            val reflection = cloneSheet(msheet)
            reflection.setWidth(40f * scale)
            reflection.setSpeed(920f)
            reflection.amplitude = 20f
            sheets.addReflection(reflection)
        }
    }

    override fun applyMsheet(msheet: WaterMSheet) {
        // Uses 2.5 times the level that updateVisuals applies.
        msheet.setAlpha(computeWaterLevel() * 2.5f)
        msheet.setIntensity(computeAlpha())
    }

    override fun updateVisuals() {
        val msheet = checkNotNull(sheets.sheet)

        msheet.setAlpha(computeWaterLevel())
        msheet.setIntensity(computeAlpha())
    }

    override fun findReflection() {
        super.findReflection()
        // Throws IllegalStateException if there is no display object; requireParent also needs a
        // parent.
        val parent = checkNotNull(displayObject).requireParent()
        val name = CacheBuster.hash("topReflection")
        // Matches a sibling by the hash of "topReflection". When one is found, it becomes the
        // reflection and the depth is set to 1140.
        val child = parent.children.firstOrNull { it.nameHash == name }
        if (child != null) {
            sheets.reflection = child
            setDepth(1140f)
        }
    }

    companion object {
        private val WATER_RECT = Rectangle(0f, 0f, 330f, 40f)
    }
}
