/*
 * Keeps the child's bottom margin equal to the visible height of a snackbar, so the child sits
 * above it, and animates that margin back to zero over 250 ms when the snackbar is removed.
 * snackbarHeight is shared by both callbacks and by the running animator.
 */
package com.fenneren.btv.view

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.snackbar.Snackbar

class ExpandContractBehavior : CoordinatorLayout.Behavior<View> {
    /**
     * The margin last applied, in pixels. It is compared before writing so that an unchanged
     * height triggers no new layout.
     */
    private var snackbarHeight = 0
    private var contractAnimator: ValueAnimator? = null

    constructor() : super()
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    override fun layoutDependsOn(parent: CoordinatorLayout, child: View, dependency: View): Boolean {
        // Only snackbar layouts cause the two callbacks below to run for this child.
        return dependency is Snackbar.SnackbarLayout
    }

    override fun onDependentViewChanged(parent: CoordinatorLayout, child: View, dependency: View): Boolean {
        // A new snackbar stops the margin running down for the one removed before it.
        contractAnimator?.cancel()
        //visible snackbar height, reduced by its translationY while it slides
        val height = (dependency.height - dependency.translationY).toInt()
        if (snackbarHeight != height) {
            snackbarHeight = height
            val lp = child.layoutParams as CoordinatorLayout.LayoutParams
            lp.bottomMargin = height
            child.layoutParams = lp
            // Returning true tells the parent that the child's layout changed.
            return true
        }
        return false
    }

    override fun onDependentViewRemoved(parent: CoordinatorLayout, child: View, dependency: View) {
        // If the margin is already zero, no animation is started.
        if (snackbarHeight != 0) {
            val startHeight = snackbarHeight
            val animator = ValueAnimator.ofInt(startHeight, 0)
            animator.duration = 250
            animator.addUpdateListener { animation: ValueAnimator ->
                snackbarHeight = animation.animatedValue as Int
                val lp = child.layoutParams as CoordinatorLayout.LayoutParams
                lp.bottomMargin = snackbarHeight
                child.layoutParams = lp
            }
            animator.start()
            contractAnimator = animator
        }
    }
}
