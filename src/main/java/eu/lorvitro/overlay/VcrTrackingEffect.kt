/*
 * Draws a faint tape-tracking overlay onto a Canvas: stacked dark and light bands repeated down
 * the view, plus a red and a cyan fringe line. tick() moves the scroll, wobble and slip state
 * forward, and draw() reads that state to place the bands. Band heights and alphas are picked at
 * random once, at construction. All alphas scale with intensityPercent and the motion fraction, so
 * the fringe paints must be recoloured whenever the motion amount changes.
 */
package eu.lorvitro.overlay

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import eu.lorvitro.data.BlockerSettings
import kotlin.random.Random

/**
 * VCR / consumer tape look:
 * - Faint horizontal dark and light bands of random height that scroll and loop.
 * - Small horizontal wobble of the bands.
 * - Rare vertical slip: the pattern jumps and the jump decays over a few ticks.
 * - A thin red / cyan fringe line.
 * Motion 0 = nothing moves and nothing is drawn.
 */
class VcrTrackingEffect(
    private val intensityPercent: Int,
    motionAmount: Int,
) {
    /**
     * One slice of the repeating pattern; its height is 6 to 22 px and its alpha is the unscaled
     * base passed to scaleAlpha.
     */
    private data class Band(
        val height: Float,
        val dark: Boolean,
        val alpha: Int,
    )

    private val intensityScale = intensityPercent / 100f
    /**
     * The constructor value is stored as given; only setMotionAmount clamps it to
     * 0..GRAIN_MOTION_MAX.
     */
    private var motionAmount = motionAmount

    private val darkBandPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val lightBandPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val redFringePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val cyanFringePaint = Paint(Paint.ANTI_ALIAS_FLAG)

    private val bands = List(BAND_COUNT) {
        val dark = Random.nextBoolean()
        Band(
            height = Random.nextInt(MIN_BAND_HEIGHT_PX, MAX_BAND_HEIGHT_PX + 1).toFloat(),
            dark = dark,
            alpha = if (dark) {
                Random.nextInt(DARK_ALPHA_MIN, DARK_ALPHA_MAX + 1)
            } else {
                Random.nextInt(LIGHT_ALPHA_MIN, LIGHT_ALPHA_MAX + 1)
            },
        )
    }

    /**
     * The sum of 10 heights of 6 to 22 px lies between 60 and 220; the floor of 1 keeps the modulo
     * in draw from dividing by zero.
     */
    private val patternPeriod: Float = bands.sumOf { it.height.toDouble() }.toFloat().coerceAtLeast(1f)

    private var scrollY = 0f
    private var wobbleX = 0f
    private var slipY = 0f
    private var slipDecayTicks = 0

    init {
        refreshFringeColors()
    }

    fun setMotionAmount(amount: Int) {
        motionAmount = amount.coerceIn(0, BlockerSettings.GRAIN_MOTION_MAX)
        // The fringe paints cache an alpha that depends on motion, so they are rebuilt here; band
        // colours are computed fresh on each draw.
        refreshFringeColors()
    }

    fun tick() {
        val motion = GrainMotionScale.fraction(motionAmount)
        if (motion <= 0f) return

        val scrollStep = GrainMotionScale.lerp(SCROLL_MIN_PX, SCROLL_MAX_PX, motionAmount)
        scrollY += scrollStep + Random.nextFloat() * scrollStep * 0.35f
        // A single subtraction wraps the scroll back only while one step stays below the period.
        if (scrollY >= patternPeriod) scrollY -= patternPeriod

        val wobbleCap = GrainMotionScale.lerpInt(1, WOBBLE_PX, motionAmount)
        wobbleX = Random.nextInt(-wobbleCap, wobbleCap + 1).toFloat()

        if (slipDecayTicks > 0) {
            slipDecayTicks--
            slipY *= 0.55f
            if (slipDecayTicks == 0) slipY = 0f
        } else if (Random.nextFloat() < SLIP_CHANCE * motion) {
            val slipCap = GrainMotionScale.lerpInt(4, SLIP_PX, motionAmount)
            slipY = Random.nextInt(-slipCap, slipCap + 1).toFloat()
            // Decay over two ticks: a slip of 18 becomes 9.9 after the first tick, then 0 after
            // the second.
            slipDecayTicks = SLIP_DECAY_TICKS
        }
    }

    fun draw(canvas: Canvas, width: Int, height: Int) {
        if (width <= 0 || height <= 0) return
        if (motionAmount <= 0) return

        // The double modulo keeps a negative slip inside 0..period, e.g. scroll 5, slip -12,
        // period 100 gives 93.
        val offset = ((scrollY + slipY) % patternPeriod + patternPeriod) % patternPeriod

        var y = -offset
        // The walk starts at or above the top and repeats the whole band list until it passes the
        // bottom, so the view is covered.
        while (y < height + MAX_BAND_HEIGHT_PX) {
            for (band in bands) {
                if (band.dark) {
                    darkBandPaint.color = Color.argb(scaleAlpha(band.alpha), 0, 0, 0)
                    canvas.drawRect(wobbleX, y, width + wobbleX, y + band.height, darkBandPaint)
                } else {
                    lightBandPaint.color = Color.argb(scaleAlpha(band.alpha), 255, 255, 255)
                    canvas.drawRect(wobbleX, y, width + wobbleX, y + band.height, lightBandPaint)
                }
                y += band.height
            }
        }

        // Fringe moves slower than the bands and wraps within the view height.
        val fringeY = (offset * 0.37f % height + height) % height
        canvas.drawRect(0f, fringeY, width.toFloat(), fringeY + FRINGE_HEIGHT_PX, redFringePaint)
        canvas.drawRect(
            wobbleX,
            fringeY + slipY * 0.5f,
            (wobbleX + width),
            fringeY + FRINGE_HEIGHT_PX + slipY * 0.5f,
            cyanFringePaint,
        )
    }

    private fun refreshFringeColors() {
        redFringePaint.color = Color.argb(scaleAlpha(FRINGE_ALPHA), 255, 40, 40)
        cyanFringePaint.color = Color.argb(scaleAlpha(FRINGE_ALPHA), 40, 200, 220)
    }

    private fun scaleAlpha(base: Int): Int {
        val motion = GrainMotionScale.fraction(motionAmount)
        // Base 48 at 100% intensity and full motion gives 48 × 1 × 0.55 × 1 = 26.
        return (base * intensityScale * VCR_STRENGTH * motion).toInt().coerceIn(0, 255)
    }

    companion object {
        private const val BAND_COUNT = 10
        private const val MIN_BAND_HEIGHT_PX = 6
        private const val MAX_BAND_HEIGHT_PX = 22
        private const val DARK_ALPHA_MIN = 18
        private const val DARK_ALPHA_MAX = 48
        private const val LIGHT_ALPHA_MIN = 8
        private const val LIGHT_ALPHA_MAX = 22
        private const val VCR_STRENGTH = 0.55f
        private const val SCROLL_MIN_PX = 1.5f
        private const val SCROLL_MAX_PX = 4.5f
        private const val WOBBLE_PX = 3
        private const val SLIP_PX = 18
        private const val SLIP_CHANCE = 0.08f
        private const val SLIP_DECAY_TICKS = 2
        private const val FRINGE_HEIGHT_PX = 2f
        private const val FRINGE_ALPHA = 14
    }
}
