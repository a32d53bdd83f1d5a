package com.bravitix.client

import kotlin.math.abs
import kotlin.math.hypot

/**
 * Re-posts itself every 16 ms until maxDuration has elapsed.
 */
class MomentumAnimationRunnable(
    private val startTime: Long,
    private val maxDuration: Long,
    private val wheel: JoystickWheel,
    private val maxOffset: Float
) : Runnable {

    override fun run() {
        val elapsedTime = System.currentTimeMillis() - startTime
        // Progress follows the wall clock, so late frames do not stretch the total duration.
        val progress = elapsedTime.toFloat() / maxDuration

        // Calculate delta time (assuming 60fps, approximately 16ms per frame)
        val dt = 0.016f // seconds

        if (progress >= 1.0f) {
            // Animation completed, reset everything
            wheel.momentumOffsetX = 0f
            wheel.momentumOffsetY = 0f
            wheel.rotationAngle = 0f
            wheel.setActive(false)
            return
        }

        // Apply eased decay (quadratic ease-out)
        val decayFactor = (1.0f - progress) * (1.0f - progress)

        // Physics-based momentum
        val speed = hypot(wheel.velocityX, wheel.velocityY)
        
        if (speed > 0) {
            // Offset follows velocity, decaying over time
            wheel.momentumOffsetX = wheel.velocityX / 100.0f * decayFactor * maxDuration / 1000.0f
            wheel.momentumOffsetY = wheel.velocityY / 100.0f * decayFactor * maxDuration / 1000.0f

            // Clamp to max offset
            val offsetMag = hypot(wheel.momentumOffsetX, wheel.momentumOffsetY)
            if (offsetMag > maxOffset) {
                // Scales both axes by the same factor, keeping the direction while capping the
                // length.
                wheel.momentumOffsetX = (wheel.momentumOffsetX / offsetMag) * maxOffset
                wheel.momentumOffsetY = (wheel.momentumOffsetY / offsetMag) * maxOffset
            }
        }

        // Handle spin momentum
        if (abs(wheel.angularVelocity) > 0.1f) {
            // dt is fixed rather than measured, so rotation per frame does not depend on actual
            // frame timing.
            wheel.rotationAngle += wheel.angularVelocity * decayFactor * dt
        }

        wheel.invalidate()
        // With no handler, the animation stops after this frame without the final reset.
        wheel.momentumHandler?.postDelayed(this, 16) // ~60fps
    }
}
