package eu.lorvitro.overlay

import eu.lorvitro.data.BlockerSettings
import kotlin.math.roundToInt

/**
 * Maps a grain motion amount (the stutter and VCR tracking sliders, 0..100) onto motion values.
 * Amounts outside 0..100 are clamped, so 0 always means no motion and 100 full motion.
 */
object GrainMotionScale {

    /** For example, 25 gives 0.25, and 150 is clamped to 1.0. */
    fun fraction(amount: Int): Float = amount.coerceIn(0, BlockerSettings.GRAIN_MOTION_MAX) / 100f

    /** Linear step from [min] at amount 0 to [max] at amount 100. */
    fun lerp(min: Float, max: Float, amount: Int): Float =
        min + (max - min) * fraction(amount)

    /** Integer form of [lerp], rounded to the nearest value. For example, 1..3 at 50 gives 2. */
    fun lerpInt(min: Int, max: Int, amount: Int): Int =
        lerp(min.toFloat(), max.toFloat(), amount).roundToInt()
}
