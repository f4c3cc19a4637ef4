/*
 * Draws three dots that shrink to 30% and grow back in a staggered, endless loop. createAnimators
 * builds one animator per dot, which writes its value into scales and calls redraw. onDraw reads
 * scales to scale each dot about its own centre.
 */
package com.solrodor.widget.loadingstate.dots

import android.animation.ValueAnimator
import android.graphics.Canvas
import android.graphics.Paint
import com.solrodor.widget.loadingstate.IndicatorDrawable

class ScaleDotsIndicator : IndicatorDrawable() {

    private val defaultScale = 1f
    private val scales = floatArrayOf(defaultScale, defaultScale, defaultScale)
    private var spacing = 20f
    /**
     * Start delays of 120, 240 and 360 ms offset the dots; startDelay applies only to the first
     * start, so repeats keep the 120 ms stagger.
     */
    override fun createAnimators(): ArrayList<ValueAnimator> {
        val animators = ArrayList<ValueAnimator>()
        val delays = intArrayOf(120, 240, 360)
        for (i in 0..2) {
            val scaleAnim = ValueAnimator.ofFloat(1f, 0.3f, 1f)

            scaleAnim.duration = 750
            scaleAnim.repeatCount = ValueAnimator.INFINITE
            scaleAnim.startDelay = delays[i].toLong()
            putUpdateListener(scaleAnim, object : ValueAnimator.AnimatorUpdateListener {
                // Holds this dot's position, so each listener updates only its own entry in
                // scales.
                var index = i
                override fun onAnimationUpdate(anim: ValueAnimator) {
                    scales[index] = anim.animatedValue as Float
                    redraw()
                }
            })

            animators.add(scaleAnim)
        }
        return animators
    }

    /**
     * Takes effect on the next draw; no redraw is requested here.
     */
    fun setSpacing(spacing:Float) {
        this.spacing = spacing
    }

    override fun onDraw(canvas: Canvas, paint: Paint) {
        val circleSpacing = spacing
        // Three diameters plus two gaps fill the shorter side: for 120 by 120 with spacing 20,
        // radius is (120 - 40) / 6 ≈ 13.3, and the centres fall at about 13.3, 60 and 106.7.
        val radius = (Math.min(drawWidth, drawHeight) - 2 * circleSpacing) / 6
        val cl = drawWidth / 2 - 2 * radius - circleSpacing
        val cy = drawHeight / 2
        for (i in 0..2) {
            // Translating before scaling makes each dot shrink about its own centre, and restore
            // keeps the transforms from building up across dots.
            canvas.save()
            val cx = cl + i * 2 * radius + i * circleSpacing
            canvas.translate(cx, cy.toFloat())
            canvas.scale(scales[i], scales[i])
            canvas.drawCircle(0f, 0f, radius.toFloat(), paint)
            canvas.restore()
        }
    }
}
