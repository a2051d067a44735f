package app.garden

/**
 * The cat's shadow: it rises from its start below the garden to the top in [RISE_MS], crossing at
 * [speed], and is gone.
 */
class CatTask(scene: GardenScene) : GardenTask(scene) {
    override fun doTick(deltaMs: Long) {
        val o = `object`
        o.x = o.x + speed * deltaMs / 1000f
        o.y = o.y - y * deltaMs / RISE_MS
        if (o.y < 0) finish()
    }

    companion object {
        const val RISE_MS = 4000f

        @JvmStatic
        fun names(): Array<String> = arrayOf("cat")
    }
}
