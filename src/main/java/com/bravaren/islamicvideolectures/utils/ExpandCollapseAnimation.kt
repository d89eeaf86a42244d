/*
 * Animates a view's height between zero and its measured natural height by writing its layout
 * params each frame, then hands the height back to WRAP_CONTENT. Construct it just before starting
 * it, because construction already measures the view and, for an expand, shows it at zero height.
 */
package com.bravaren.islamicvideolectures.utils

import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.Transformation

/**
 * Type 1 collapses the view to GONE; type 0 expands it from nothing to its full height, VISIBLE.
 */
class ExpandCollapseAnimation(private val view: View, private val type: Int) : Animation() {
    private val fullHeight: Int

    init {
        duration = 300
        // Width is capped at the parent's width (0 with no parent) and height is left unbounded,
        // so measuredHeight is the full content height.
        view.measure(
            View.MeasureSpec.makeMeasureSpec((view.parent as? View)?.width ?: 0, View.MeasureSpec.AT_MOST),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        fullHeight = view.measuredHeight
        if (type == 0) {
            view.layoutParams.height = 0
            view.visibility = View.VISIBLE
        }
    }

    override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
        if (interpolatedTime < 1f) {
            // With fullHeight 200 and interpolatedTime 0.25, an expand sets 50 px and a collapse
            // sets 150 px.
            val shown = if (type == 0) interpolatedTime else 1f - interpolatedTime
            view.layoutParams.height = (fullHeight * shown).toInt()
        } else {
            // WRAP_CONTENT at the end lets the view follow later content changes instead of
            // keeping the last pixel height.
            view.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            if (type == 1) view.visibility = View.GONE
        }
        view.requestLayout()
    }

    override fun willChangeBounds(): Boolean = true
}
