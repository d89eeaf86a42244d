/*
 * Paints one fixed string in dark grey at 28 px, centred both ways in whatever bounds it is given.
 * Alpha and the colour filter go straight to the single Paint.
 */
package com.bravaren.islamicvideolectures.utils

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

/**
 * Draws a line of text centred in its bounds, e.g. as a placeholder while an image loads.
 */
class TextDrawable(private val text: String) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.DKGRAY
        textSize = 28f
        textAlign = Paint.Align.CENTER
    }

    override fun draw(canvas: Canvas) {
        val b = bounds
        // Ascent is negative and descent positive, so subtracting their half-sum moves the
        // baseline down. With ascent -26 and descent 7, the baseline sits 9.5 px below the centre,
        // which centres the glyphs vertically.
        canvas.drawText(text, b.exactCenterX(), b.exactCenterY() - (paint.descent() + paint.ascent()) / 2, paint)
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    /**
     * 16 px of padding is added to the measured text width. Height is 1.5 times the text size,
     * which is 42 px here.
     */
    override fun getIntrinsicWidth() = paint.measureText(text).toInt() + 16

    override fun getIntrinsicHeight() = (paint.textSize * 1.5f).toInt()

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
