/*
 * Draws a centred row of dots whose size comes from the view's height; setIndexCount and setIndex
 * only store their value and invalidate, so onDraw repaints with it.
 */
package com.mivazo.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * The ranking pager's index: dotCount dots in a row, the one at marked drawn darker.
 */
class RankingIndexView(context: Context?, attrs: AttributeSet?) : View(context, attrs) {
    var dotCount = 0
        private set
    var marked = 0
        private set
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    fun setIndexCount(count: Int) {
        dotCount = count
        invalidate()
    }

    fun setIndex(index: Int) {
        marked = index
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val radius = height / 4f
        val step = radius * 4
        // Dot centres sit step apart, so centring subtracts the span from the first centre to the
        // last: at width 200 and height 20, radius is 5 and step is 20, so three dots start at 80,
        // with centres at 80, 100 and 120.
        val startX = (width - step * (dotCount - 1)) / 2f
        for (i in 0 until dotCount) {
            paint.color = if (i == marked) Color.DKGRAY else Color.LTGRAY
            canvas.drawCircle(startX + i * step, height / 2f, radius, paint)
        }
    }
}
