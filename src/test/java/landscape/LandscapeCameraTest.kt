/*
 * Checks the camera's round trip with worked numbers: x = 400 + 900·(−250)/750 = 100 and y = 300 +
 * 900·200/750 = 540. The screen-to-world methods then recover depth 750 and the point's x and
 * ground y from those values.
 */
package landscape

import math.Vector3
import org.junit.Assert.assertEquals
import org.junit.Test

class LandscapeCameraTest {
    @Test
    fun aGroundPointShownOnScreenIsFoundBackAtItsDepth() {
        val camera = LandscapeCamera().apply {
            focalLength = 900f
            eyeHeight = 200f
            centerX = 400f
            horizonY = 300f
        }
        val p = camera.worldToScreen(Vector3(-250f, 0f, 750f))
        assertEquals(400f - 300f, p.x, 1e-3f)
        assertEquals(300f + 240f, p.y, 1e-3f)
        val z = camera.screenToWorldZ(p.y)
        assertEquals(750f, z, 1e-2f)
        assertEquals(-250f, camera.screenToWorldX(p.x, z), 1e-2f)
        assertEquals(0f, camera.screenToWorldY(p.y, z), 1e-2f)
        // Twice as far, half as big.
        assertEquals(camera.getScale(750f) / 2f, camera.getScale(1500f), 1e-6f)
    }
}
