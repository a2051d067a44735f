/*
 * Picasso transformation that crops a bitmap to its centered square and draws it as an
 * anti-aliased circle on a new bitmap; the key "circle" lets Picasso cache this transformation's
 * results separately.
 */
package ui.image

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader
import com.squareup.picasso.Transformation

class CircleImageTransformation : Transformation {
    override fun key(): String {
        return "circle"
    }

    override fun transform(source: Bitmap): Bitmap {
        val size = Math.min(source.getWidth(), source.getHeight())
        // Offsets center the square; e.g. a 300x200 source gives size 200, x 50, y 0.
        val x = (source.getWidth() - size) / 2
        val y = (source.getHeight() - size) / 2
        val squaredBitmap = Bitmap.createBitmap(source, x, y, size, size)
        // The source is recycled only when cropping produced a new bitmap; if createBitmap
        // returned the source itself, it is kept for the shader.
        if (squaredBitmap != source) source.recycle()

        val output = Bitmap.createBitmap(size, size, source.getConfig())!!
        val canvas = Canvas(output)
        val paint = Paint()
        val shader = BitmapShader(squaredBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        paint.setShader(shader)
        paint.setAntiAlias(true)
        val r = size / 2f
        // A circle of radius size/2 centered in the square touches all four edges, so the CLAMP
        // shader never has to extend the image.
        canvas.drawCircle(r, r, r, paint)
        squaredBitmap.recycle()
        return output
    }
}
