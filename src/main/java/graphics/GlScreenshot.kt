package graphics

import android.graphics.Bitmap
import android.opengl.GLES20
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Reads the pixels of the current GL frame buffer into a Bitmap; runs on the GL thread.
 */
object GlScreenshot {
    /**
     * @param x left and [y] top of the region, in surface pixels from the top-left corner
     */
    @JvmStatic
    fun capture(x: Int, y: Int, width: Int, height: Int): Bitmap {
        val buffer = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder())
        // GL's rows start at the bottom of the surface (the viewport's height).
        val viewport = IntArray(4)
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewport, 0)
        val glY = maxOf(0, viewport[3] - y - height)
        GLES20.glReadPixels(x, glY, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer)
        val rgba = IntArray(width * height)
        buffer.asIntBuffer().get(rgba)
        val pixels = IntArray(width * height)
        for (row in 0 until height) {
            val from = row * width
            val to = (height - 1 - row) * width
            for (col in 0 until width) {
                val c = rgba[from + col]
                // RGBA bytes in little-endian order give ABGR ints; Bitmap wants ARGB.
                pixels[to + col] = (c and 0xff00ff00.toInt()) or ((c and 0xff) shl 16) or ((c shr 16) and 0xff)
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
    }
}
