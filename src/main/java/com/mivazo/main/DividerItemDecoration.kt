/*
 * Draws a divider after each RecyclerView item and reserves matching space for it: a bar under
 * items in vertical mode, or to their right in horizontal mode. The bar comes from the theme's
 * listDivider drawable, which can be swapped for a flat color. getItemOffsets opens the gap and
 * onDraw paints into it, so both must use the same orientation and dividerSize.
 */
package com.mivazo.main

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.support.v7.widget.RecyclerView
import app.refresh.ScreenMetrics

@SuppressLint("DuplicateDivider")
class DividerItemDecoration(private val context: Context,
                            private var orientation: Int,
                            private val excludeLastVisible: Boolean) : RecyclerView.ItemDecoration() {

    companion object {
        /**
         * Read by obtainStyledAttributes in init; index 0 of the result matches this single entry.
         */
        private val ATTRS = intArrayOf(android.R.attr.listDivider)
        private const val HORIZONTAL = 0
        private const val VERTICAL = 1

        /**
         * Exposes the private VERTICAL value, 1, so callers can pass it as the constructor's
         * orientation.
         */
        fun getVerticalOrientation(): Int {
            return VERTICAL
        }
    }

    /**
     * Starts true: the last attached child gets no painted bar and the adapter's last item gets a
     * zero offset.
     */
    private var excludeLast: Boolean = true

    private var divider: Drawable? = null
    // Falls back to the drawable's own height while no size is set
    var dividerSize: Int = 0
        get() {
            if (field == 0)
                return divider!!.intrinsicHeight
            return field
        }
        private set

    init {
        val a = context.obtainStyledAttributes(ATTRS)
        divider = a.getDrawable(0)
        // Must come after getDrawable, since a recycled TypedArray can no longer be read.
        a.recycle()
        // Checks the constructor's orientation, so building an instance with anything but 0 or 1
        // throws here.
        setOrientation(orientation)
        dividerSize = ScreenMetrics.dpToPx(2f)
    }

    fun drawHorizontal(c: Canvas, parent: RecyclerView) {
        val top = parent.paddingTop
        val bottom = parent.height - parent.paddingBottom

        val childCount = parent.childCount
        for (i in 0 until childCount) {
            val child = parent.getChildAt(i)
            val params = child.layoutParams as RecyclerView.LayoutParams

            // The bar starts just past the child's right margin, is dividerSize wide and spans the
            // parent's padded height.
            val left = child.right + params.rightMargin
            val right = left + dividerSize

            divider!!.setBounds(left, top, right, bottom)
            divider!!.draw(c)
        }
    }

    fun drawVertical(c: Canvas, parent: RecyclerView) {
        val left = parent.paddingLeft
        val right = parent.width - parent.paddingRight

        var childCount = parent.childCount
        // This drops the last attached child, which is the last one on screen rather than the
        // adapter's last item; with 5 children only indices 0 to 3 get a bar.
        if (excludeLast)
            childCount--
        for (i in 0 until childCount) {
            val child = parent.getChildAt(i)
            // Also skips whichever child holds the adapter's final position, e.g. position 9 of 10
            // items, so no bar follows the list's end.
            if(excludeLastVisible){
                val currentPos = parent.getChildLayoutPosition(child)
                if(currentPos == parent.layoutManager!!.itemCount -1)
                    continue
            }
            val params = child.layoutParams as RecyclerView.LayoutParams

            // E.g. child.bottom 200, bottomMargin 4 and size 6 give a bar from 204 to 210, inside
            // the bottom inset reserved by getItemOffsets.
            val top = child.bottom + params.bottomMargin
            val bottom = top + dividerSize

            divider!!.setBounds(left, top, right, bottom)
            divider!!.draw(c)
        }
    }

    override fun getItemOffsets(outRect: Rect, itemPosition: Int, parent: RecyclerView) {
        // While excludeLast holds, the adapter's last position gets no inset; every other item
        // reserves dividerSize at its bottom or right edge.
        if (excludeLast && itemPosition == parent.adapter!!.itemCount - 1) {
            outRect.set(0, 0, 0, 0)
            return
        }
        if (orientation == VERTICAL) {
            outRect.set(0, 0, 0, dividerSize)
        } else {
            outRect.set(0, 0, dividerSize, 0)
        }
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        if (orientation == VERTICAL) {
            drawVertical(c, parent)
        } else {
            drawHorizontal(c, parent)
        }
    }

    fun setOrientation(orientation: Int) {
        if (orientation != HORIZONTAL && orientation != VERTICAL) {
            throw IllegalArgumentException("invalid orientation")
        }
        this.orientation = orientation
    }

    fun setDividerColor(color: Int) {
        // Replaces the theme drawable; dividerSize is left as it is, so the bar keeps its current
        // thickness.
        divider = ColorDrawable(color)
    }


}
