/*
 * Animates a view around the Y axis between two angles while moving it along Z. A Camera builds
 * the 3D matrix for each frame. That matrix is then shifted so the rotation pivots on the given
 * center point.
 */
package com.solrodor.knight.animation

import android.graphics.Camera
import android.graphics.Matrix
import android.util.Log
import android.view.animation.Animation
import android.view.animation.Transformation

/**
 * 创建一个新的动画来围绕y轴旋转布局
 */
// 旋转的开始角度、角度
// Z轴中心的深度

class Rotate3dAnimation @JvmOverloads constructor(
        private val fromDegrees: Float, private val toDegrees: Float,
        private val centerX: Float, private val centerY: Float,
        private val depthZ: Float, private val reverse: Boolean) : Animation() {
    /**
     * This is created in initialize, and applyTransformation dereferences it with !!, so
     * initialize must run first.
     */
    private var camera: Camera? = null

    override fun initialize(width: Int, height: Int, parentWidth: Int,
                            parentHeight: Int) {
        super.initialize(width, height, parentWidth, parentHeight)
        camera = Camera()
    }

    override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
        val fromDegrees = this.fromDegrees
        // Linear interpolation: with fromDegrees 0 and toDegrees 90, an interpolatedTime of 0.5
        // gives 45.
        val degrees = fromDegrees + (toDegrees - fromDegrees) * interpolatedTime
        val centerX = this.centerX
        val centerY = this.centerY
        val camera = camera
        val matrix = t.matrix
        Log.i("interpolatedTime", interpolatedTime.toString() + "")
        camera!!.save()

        // With reverse, depth grows from 0 to depthZ; otherwise it shrinks from depthZ to 0. For
        // example, depthZ 300 at time 0.25 gives 75 with reverse and 225 without.
        if (reverse) {
            camera.translate(0.0f, 0.0f, depthZ * interpolatedTime)
        } else {
            camera.translate(0.0f, 0.0f, depthZ * (1.0f - interpolatedTime))//是用来控制z轴的
        }
        camera.rotateY(degrees)
        camera.getMatrix(matrix)
        // save and restore keep each frame's translate and rotate from piling up on the shared
        // camera.
        camera.restore()
        // Moving to the origin before the rotation and back after it makes the view turn about
        // (centerX, centerY) rather than its top-left corner.
        matrix.preTranslate(-centerX, -centerY)
        matrix.postTranslate(centerX, centerY)

    }
}
