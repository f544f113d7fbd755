// Replacement for recycler-view-divider (com.fondesa.recyclerviewdivider, fondesa): a divider of a
// given colour and size after each item of a linear list, drawn or left as empty space.
package com.fondesa.recyclerviewdivider

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.TypedValue
import android.view.View
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class DividerDecoration private constructor(
    private val color: Int,
    private val size: Int,
    private val showLast: Boolean,
    private val asSpace: Boolean,
) : RecyclerView.ItemDecoration() {
    private val paint = Paint().apply { color = this@DividerDecoration.color }

    fun addTo(recyclerView: RecyclerView) = recyclerView.addItemDecoration(this)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        if (!hasDivider(view, parent, state)) return
        if (parent.isVertical()) outRect.bottom = size else outRect.right = size
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        if (asSpace) return
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            if (!hasDivider(child, parent, state)) continue
            if (parent.isVertical()) {
                c.drawRect(child.left.toFloat(), child.bottom.toFloat(), child.right.toFloat(), (child.bottom + size).toFloat(), paint)
            } else {
                c.drawRect(child.right.toFloat(), child.top.toFloat(), (child.right + size).toFloat(), child.bottom.toFloat(), paint)
            }
        }
    }

    private fun hasDivider(view: View, parent: RecyclerView, state: RecyclerView.State): Boolean {
        val position = parent.getChildAdapterPosition(view)
        return position != RecyclerView.NO_POSITION && (showLast || position < state.itemCount - 1)
    }

    /**
     * A grid, or any other layout manager that is not a horizontal LinearLayoutManager, gets a
     * vertical list's dividers, one under each item; the library also divides grid columns.
     */
    private fun RecyclerView.isVertical() =
        (layoutManager as? LinearLayoutManager)?.orientation != RecyclerView.HORIZONTAL

    class Builder internal constructor(private val context: Context) {
        /**
         * Left unset, the colour stays transparent and the size 0 px, so nothing shows; the
         * library falls back to the theme's list divider.
         */
        private var color = 0
        private var size = 0
        private var showLast = false
        private var asSpace = false

        fun colorRes(@ColorRes colorRes: Int) = apply { color = ContextCompat.getColor(context, colorRes) }

        /** [size] in the [TypedValue] unit [sizeUnit] (for example COMPLEX_UNIT_DIP). */
        fun size(size: Int, sizeUnit: Int = TypedValue.COMPLEX_UNIT_PX) = apply {
            this.size = TypedValue.applyDimension(sizeUnit, size.toFloat(), context.resources.displayMetrics).toInt()
        }

        fun showLastDivider() = apply { showLast = true }

        fun asSpace() = apply { asSpace = true }

        fun build() = DividerDecoration(color, size, showLast, asSpace)
    }

    companion object {
        @JvmStatic
        fun builder(context: Context) = Builder(context)
    }
}
