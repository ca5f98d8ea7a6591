/*
 * Hosts MainMsgView children and moves them all vertically with one animator. start builds an
 * endlessly repeating animator that runs from 0 to 8 dp and back over 1.5 s each way. On every
 * frame it gives even-indexed children the offset and odd ones its negative, so neighbours move in
 * opposite directions. A view added mid-animation joins on the next frame. pause keeps the
 * animator so a later start resumes it, while stop cancels and drops it so the next start builds a
 * fresh one.
 */
package com.mivazo.view

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import app.pics.entity.PhotoData
import app.refresh.ScreenMetrics

/**
 * Holds the floating photo views of the main screen and moves them up and down while started.
 */
class ContainerLayout : FrameLayout {

    constructor(context: Context?) : super(context)

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    private var animator: ValueAnimator? = null

    fun addPhotoView(view: MainMsgView, onClick: (View, PhotoData) -> Unit) {
        // The click reads the view's photo at tap time, so the callback receives whatever
        // setPhotoData stored last.
        view.setOnClickListener { onClick(view, view.getPhotoData()) }
        addView(view)
    }

    /**漂浮：相邻的图片反向上下移动*/
    fun start() {
        val current = animator
        if (current != null) {
            current.resume()
            return
        }
        val floating = ValueAnimator.ofFloat(0f, ScreenMetrics.dpToPx(8f).toFloat())
        floating.duration = 1500
        floating.repeatCount = ValueAnimator.INFINITE
        floating.repeatMode = ValueAnimator.REVERSE
        floating.addUpdateListener {
            val offset = it.animatedValue as Float
            for (i in 0 until childCount) {
                getChildAt(i).translationY = if (i % 2 == 0) offset else -offset
            }
        }
        floating.start()
        animator = floating
    }

    fun pause() {
        animator?.pause()
    }

    fun stop() {
        animator?.cancel()
        animator = null
    }
}
