/*
 * Overrides only onChildDraw. It paints the strip a swiped row uncovers, then lets the default
 * drawing move the row over it.
 */
package app.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.fenneren.btv.R

/**
 * Draws a delete background and icon behind the swiped row. Subclasses choose the swipe
 * directions (getMovementFlags) and act in onSwiped.
 */
abstract class SwipeToDeleteCallback(context: Context) : ItemTouchHelper.Callback() {
    private val background = ColorDrawable(Color.rgb(0xD3, 0x2F, 0x2F))
    private val icon = ContextCompat.getDrawable(context, R.drawable.ic_delete)

    override fun onChildDraw(
        c: Canvas,
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        dX: Float,
        dY: Float,
        actionState: Int,
        isCurrentlyActive: Boolean,
    ) {
        val row = viewHolder.itemView
        // A row at rest has nothing uncovered, so nothing is drawn.
        if (dX != 0f) {
            // The uncovered part of the row, on the side the row moves away from.
            val left = if (dX > 0) row.left else row.right + dX.toInt()
            // Example: a row spanning 0 to 1000 with dX of -300 gives a strip from 700 to 1000.
            val right = if (dX > 0) row.left + dX.toInt() else row.right
            background.setBounds(left, row.top, right, row.bottom)
            background.draw(c)
            icon?.let {
                // The same margin centres the icon vertically and sets its distance from the row's
                // edge.
                val margin = (row.height - it.intrinsicHeight) / 2
                val iconLeft = if (dX > 0) row.left + margin else row.right - margin - it.intrinsicWidth
                it.setBounds(iconLeft, row.top + margin, iconLeft + it.intrinsicWidth, row.top + margin + it.intrinsicHeight)
                c.save()
                // The clip keeps the icon inside the uncovered strip, so it appears gradually as
                // the row slides; save and restore keep the clip off the row drawn later.
                c.clipRect(left, row.top, right, row.bottom)
                it.draw(c)
                c.restore()
            }
        }
        // Called last, so the row is drawn on top of the background and icon.
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
    }
}
