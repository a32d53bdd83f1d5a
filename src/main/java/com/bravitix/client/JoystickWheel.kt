package com.bravitix.client

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.os.Handler
import android.util.AttributeSet
import android.view.View
import java.util.Random
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin

/**
 * Eight-segment radial joystick drawn in one of five styles. A press within 1.5 × wheelRadius ×
 * sizeMultiplier of the centre is consumed. Segments 1..8 run clockwise from the top, and their
 * commands from config.points are passed to onJoystickExecute.
 */
class JoystickWheel @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * Assigning config redraws immediately so new segment names appear.
     */
    var config = JoystickConfig()
        set(value) {
            field = value
            invalidate()
        }

    var wheelRadius: Float = 160f
    var centerX: Float = 0f
    var centerY: Float = 0f
    var isActive: Boolean = false  // Controls all visual feedback
    /**
     * Segment 1 is the top wedge, and numbers increase clockwise; see getAngleForSegment.
     */
    var currentSegment: Int = 0  // 0 = none, 1-8 = segments
    private var currentTouchX: Float = 0f
    private var currentTouchY: Float = 0f
    var displayText: String = ""  // Text to display in center
    var joystickStyle: JoystickSizeStore.JoystickStyle = JoystickSizeStore.JoystickStyle.CLASSIC
    var sizeMultiplier: Float = 1.0f
    var opacity: Float = 1.0f
    var positionOffsetX: Float = 0f
    var positionOffsetY: Float = 0f
    var orbStyle: Boolean = false
    var textFontSize: Float = 26f
    var onJoystickExecute: ((String) -> Unit)? = null

    // Momentum physics
    private var velocityX: Float = 0f
    private var velocityY: Float = 0f
    private var angularVelocity: Float = 0f
    private var rotationAngle: Float = 0f
    private var momentumOffsetX: Float = 0f
    private var momentumOffsetY: Float = 0f
    private var lastTouchTime: Long = 0
    private var lastTouchX: Float = 0f
    private var lastTouchY: Float = 0f
    private var momentumHandler: Handler? = null
    private var momentumRunnable: Runnable? = null

    // Consumed-touch detection for swipe & fire
    private var consumingTouch = false
    private var isSwiping = false
    private var swipeStartX = 0f
    private var swipeStartY = 0f
    private var hasFiredThisSession = false
    private var lastSegmentForSwipe = 0

    // Paint objects - reused for performance
    private val circlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        alpha = 51  // Dimly lit when inactive
        style = Paint.Style.STROKE
        strokeWidth = 4f
    }

    private val activeCirclePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        alpha = 204  // Brightly lit when active (80%)
        style = Paint.Style.STROKE
        strokeWidth = 5f
    }

    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textSize = 26f
        textAlign = Paint.Align.CENTER
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
    }

    private val activeTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#FFD700")  // Gold color for active text
        textSize = 26f
        textAlign = Paint.Align.CENTER
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
    }

    private val classicTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textSize = 26f
        textAlign = Paint.Align.CENTER
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
    }

    private val classicActiveTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#FFD700")  // Always gold for classic
        textSize = 26f
        textAlign = Paint.Align.CENTER
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
    }

    private val orbCirclePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#FF9900")  // Orange for orb style
        alpha = 204  // 80% opaque when active
        style = Paint.Style.STROKE
        strokeWidth = 5f
    }

    private val orbTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#FFFF00")  // Yellow text for orb style
        textSize = 26f
        textAlign = Paint.Align.CENTER
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
    }

    private val orbActiveTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#FFFF00")  // Yellow text when active for orb style
        textSize = 26f
        textAlign = Paint.Align.CENTER
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
    }

    private val segmentPaints = listOf(
        Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#FF6B6B"); alpha = 40 },  // 1 - Red
        Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#FFA500"); alpha = 40 },  // 2 - Orange
        Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#FFD700"); alpha = 40 },  // 3 - Gold
        Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#90EE90"); alpha = 40 },  // 4 - Green
        Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#4169E1"); alpha = 40 },  // 5 - Blue
        Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#9370DB"); alpha = 40 },  // 6 - Purple
        Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#20B2AA"); alpha = 40 },  // 7 - Teal
        Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#FF69B4"); alpha = 40 }   // 8 - Pink
    )

    private val segmentHighlightPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#FFD700")
        alpha = 200
    }

    private val segmentBounds = RectF()
    private val innerBounds = RectF()

    private val erasePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
    }

    private val segmentStrokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2f
        color = Color.parseColor("#333333")
    }

    // Lightning bolt rendering (for warp gate style)
    private var lightningBolts = listOf<LightningBolt>()
    /**
     * Fixed seed, so every instance produces the same bolt sequence.
     */
    private val lightningRandom = Random(42)
    private var lastLightningGenTime = 0L

    private data class LightningBolt(
        val segments: List<Pair<Float, Float>>,  // x, y coordinates
        val branches: List<List<Pair<Float, Float>>>,  // branch points
        val birthTime: Long,
        val lifetime: Long,
        val alpha: Float
    )

    // Warp gate style animation state
    private var warpGateRotation = 0f

    init {
        // The software layer gives this view its own bitmap, so the CLEAR-mode erasePaint removes
        // only pixels this view drew. The deadzone cutout in drawSegments and
        // drawRadarGlowGradient relies on this.
        setLayerType(LAYER_TYPE_SOFTWARE, null)
    }

    // Track initial center position before offset
    private var baseCenterX = 0f
    private var baseCenterY = 0f

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Only set baseCenterX/Y on first size change (initial layout)
        // Don't reset them on subsequent size changes
        if (baseCenterX == 0f) {
            // A base coordinate of exactly 0 counts as unset. The first layout fills it with the
            // view's centre, and later size changes leave a non-zero value, such as one from
            // setWheelCenter, untouched.
            baseCenterX = w / 2f
        }
        if (baseCenterY == 0f) {
            baseCenterY = h / 2f
        }
        // Always set centerX/Y to the current base position
        centerX = baseCenterX
        centerY = baseCenterY
    }

    fun setWheelCenter(x: Float, y: Float) {
        baseCenterX = x
        baseCenterY = y
        centerX = x
        centerY = y
        invalidate()
    }

    fun setSizeAndPosition(size: Float, offsetX: Float, offsetY: Float) {
        sizeMultiplier = size
        positionOffsetX = offsetX
        positionOffsetY = offsetY
        requestLayout()
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        if (!config.enabled) return

        // Apply position offset to the base center
        val offsetCenterX = baseCenterX + positionOffsetX
        val offsetCenterY = baseCenterY + positionOffsetY

        // Constrain center position itself to screen bounds (so all elements shift together)
        val constrainedBaseX = offsetCenterX.coerceIn(0f, width.toFloat())
        val constrainedBaseY = offsetCenterY.coerceIn(0f, height.toFloat())
        centerX = constrainedBaseX
        centerY = constrainedBaseY

        if (joystickStyle == JoystickSizeStore.JoystickStyle.MINIMALIST) {
            drawMinimalistStyle(canvas)
        } else if (joystickStyle == JoystickSizeStore.JoystickStyle.GLOSSY_ORB) {
            drawGlossyOrbStyle(canvas)
        } else if (joystickStyle == JoystickSizeStore.JoystickStyle.RADAR) {
            drawRadarStyle(canvas)
        } else if (joystickStyle == JoystickSizeStore.JoystickStyle.WARP_GATE) {
            drawWarpGateStyle(canvas)
        } else if (joystickStyle == JoystickSizeStore.JoystickStyle.CLASSIC) {
            drawClassicStyle(canvas)
        }
    }

    private fun drawMinimalistStyle(canvas: Canvas) {
        // Draw segments only when active
        if (isActive) {
            drawSegments(canvas)
        }

        // Draw outer circle using active or inactive paint
        val circlePaintToUse = if (isActive) activeCirclePaint else circlePaint
        // Paint objects are shared and their alpha is overwritten each frame, so opacity must be
        // reapplied here rather than in the initializer. An opacity of 0.5 gives 102 when active
        // and 25 when inactive.
        circlePaintToUse.alpha = (opacity * (if (isActive) 204 else 51)).toInt()  // 80% when active, 20% when inactive
        canvas.drawCircle(centerX, centerY, wheelRadius * sizeMultiplier, circlePaintToUse)

        // Draw segment titles only when active, position numbers when inactive
        if (isActive) {
            drawSegmentIndicators(canvas)
        } else {
            drawPositionNumbers(canvas)
        }
    }

    private fun drawGlossyOrbStyle(canvas: Canvas) {
        // Draw segments only when active
        if (isActive) {
            // drawSegments clears the centre circle, so the orb is drawn after it to survive.
            drawSegments(canvas)
        }

        // Calculate touch position offset for orb
        var touchOffsetX = 0f
        var touchOffsetY = 0f
        // (0, 0) means no touch is in progress; onTouchEvent resets the coordinates to this on
        // release.
        if (currentTouchX != 0f || currentTouchY != 0f) {
            val diffX = currentTouchX - centerX
            val diffY = currentTouchY - centerY
            val distance = Math.hypot(diffX.toDouble(), diffY.toDouble()).toFloat()
            val maxOffset = wheelRadius * 0.2f

            if (distance > 0) {
                // The orb follows the finger but never moves more than 20% of wheelRadius from the
                // centre. With wheelRadius 160 the limit is 32 px. A touch 100 px to the right
                // gives ratio 0.32 and an offset of 32 px right; a touch 20 px away gives ratio 1
                // and is followed exactly.
                val ratio = min(1f, maxOffset / distance)
                touchOffsetX = diffX * ratio
                touchOffsetY = diffY * ratio
            }
        }

        // Draw glossy orb from center with touch offset
        drawGlossyOrb(canvas, touchOffsetX, touchOffsetY)

        // Draw outer orange circle - always present with position-based opacity
        val circlePaintToUse = if (isActive) {
            orbCirclePaint
        } else {
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.parseColor("#FF9900")
                alpha = 51  // 20% opacity when at home
                style = Paint.Style.STROKE
                strokeWidth = 4f
            }
        }
        circlePaintToUse.alpha = (opacity * (if (isActive) 204 else 51)).toInt()
        canvas.drawCircle(centerX, centerY, wheelRadius * sizeMultiplier, circlePaintToUse)

        // Draw segment numbers/titles only when active, position numbers when inactive
        if (isActive) {
            drawSegmentIndicators(canvas)
        } else {
            drawPositionNumbers(canvas)
        }
    }

    private fun drawRadarStyle(canvas: Canvas) {
        // Draw radar glow gradient only when active
        if (isActive) {
            drawRadarGlowGradient(canvas)
        }

        // Draw dark green screen background
        val radarBgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#1a3a1a")  // Dark green background
            style = Paint.Style.FILL
        }
        val scaledRadius = wheelRadius * sizeMultiplier
        val radarRect = RectF(
            centerX - scaledRadius, centerY - scaledRadius,
            centerX + scaledRadius, centerY + scaledRadius
        )
        canvas.drawOval(radarRect, radarBgPaint)

        // Draw subtle inner glow
        val glowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#00FF00")  // Bright green
            alpha = (opacity * 30).toInt()  // Low opacity
        }
        canvas.drawOval(radarRect, glowPaint)

        // =================================
        // Draw concentric radar rings
        // =================================
        val ringPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#00FF00")  // Bright green
            style = Paint.Style.STROKE
            strokeWidth = 1.5f
            alpha = (opacity * 150).toInt()
        }
        for (i in 1..3) {
            val ringRadius = scaledRadius * (i.toFloat() / 3f)
            canvas.drawCircle(centerX, centerY, ringRadius, ringPaint)
        }

        // =================================
        // Draw sweeping radar line (scanning effect)
        // =================================
        drawRadarSweepLine(canvas)

        // =================================
        // Draw detected blips
        // =================================
        drawRadarDetectedBlips(canvas)

        // =================================
        // Draw grid lines (cross hairs)
        // =================================
        drawRadarGridLines(canvas)

        // =================================
        // Draw center pointer triangle
        // =================================
        drawRadarCenterTriangle(canvas)

        // =================================
        // Draw direction indicators (N, E, S, W)
        // =================================
        drawRadarDirectionMarkers(canvas)

        // Draw segment indicators or position numbers
        if (isActive) {
            drawSegmentIndicators(canvas)
        } else {
            drawPositionNumbers(canvas)
        }
    }

    /**
     * Requests another frame at the end of every draw, so this style keeps animating for as long
     * as it is shown, active or not.
     */
    private fun drawWarpGateStyle(canvas: Canvas) {
        // Sci-fi warp gate: spinning vortex rings, spiral arms, and lightning arcs.

        // Draw lightning arcs (only when active)
        if (isActive) drawWarpGateLightning(canvas)

        // Draw the vortex
        drawWarpGateVortex(canvas)

        // Draw labels
        if (isActive) {
            drawSegmentIndicators(canvas)
        } else {
            drawPositionNumbers(canvas)
        }

        // Continuous animation
        postInvalidateOnAnimation()
    }

    private fun drawWarpGateVortex(canvas: Canvas) {
        val time = System.currentTimeMillis()
        // In seconds and as a Double, since epoch milliseconds as a Float change only every couple
        // of minutes.
        val seconds = time / 1000.0
        val scaledRadius = wheelRadius * sizeMultiplier
        val speedMult = if (isActive) 2.2f else 1.0f
        // Spin angle in degrees, one turn per 3.6 s sped up 2.2× while active and fixed at 0 while
        // idle. 1.8 s into a turn this is 180 × 2.2 = 396, wrapped to 36°.
        val rotationDegrees = if (isActive) (time / 3600.0 * 360f * speedMult % 360f).toFloat() else 0f

        // ========== RADIAL VOID FILL ==========
        // Put a radial gradient as the background with a darker core
        // to create depth before we draw the ornamentation on top.
        val voidPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = RadialGradient(
                centerX, centerY, scaledRadius,
                intArrayOf(
                    Color.parseColor("#000820"),
                    Color.parseColor("#001040"),
                    Color.parseColor("#000010")
                ),
                floatArrayOf(0f, 0.6f, 1f),
                Shader.TileMode.CLAMP
            )
            alpha = (opacity * 220).toInt()
        }
        canvas.drawCircle(centerX, centerY, scaledRadius, voidPaint)

        // ========== RADIAL EDGE RINGS (concentric portal rings) ==========
        // Many thin concentric circles spread from the edge toward the core,
        // giving the "stargate swirling portal" look.
        val ringCount = 12
        val ringRotation = (rotationDegrees * Math.PI / 180.0).toFloat()
        for (i in 0 until ringCount) {
            // t never reaches 1, so the rings run from the full radius at i = 0 down to 17.5% of
            // it at i = 11.
            val t = i.toFloat() / ringCount
            // Each ring is positioned between edge and core, pulsing outward/inward slowly
            val baseDist = scaledRadius * (1.0f - t * 0.9f)         // spread from edge to core
            val breath = sin(seconds * 2.5f * speedMult + i * 0.5f).toFloat() * 0.02f
            val ringDist = baseDist * (1f + breath)

            // Color: outer rings darker blue, inner rings brighter cyan
            val cyanGreen = (50 + 160 * t).toInt().coerceAtMost(255)
            val blue = (180 + 60 * t).toInt().coerceAtMost(255)
            val redTint = (10 * t).toInt()
            // Inner rings shift toward cyan. t = 0 gives rgb(0, 50, 180); the last ring (t ≈ 0.92)
            // gives about rgb(9, 196, 235).
            val ringColor = Color.rgb(redTint, cyanGreen, blue)

            val segments = 120
            val path = Path()
            for (s in 0..segments) {
                val angle = (s.toFloat() / segments) * Math.PI * 2.0 + ringRotation
                val x = centerX + cos(angle).toFloat() * ringDist
                val y = centerY + sin(angle).toFloat() * ringDist
                if (s == 0) path.moveTo(x, y) else path.lineTo(x, y)
            }
            path.close()

            // The clamp keeps every ring at an alpha of at least 40, even at opacity 0.
            val strokeAlpha = (opacity * (80 + 140 * t)).toInt().coerceIn(40, 240)
            val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = ringColor
                style = Paint.Style.STROKE
                strokeWidth = 1.2f + 1.8f * t  // inner rings get thicker
                alpha = strokeAlpha
            }
            canvas.drawPath(path, strokePaint)
        }

        // ========== SPIRAL ARMS (4 curved arms swirling in) ==========
        // Each arm is a spiral drawn with many segments.
        val armCount = 4
        val armRotation = (rotationDegrees * Math.PI / 180.0).toFloat()

        for (arm in 0 until armCount) {
            val baseAngle = arm * (Math.PI * 2.0 / armCount)
            val spiralPath = Path()
            val steps = 200
            var started = false

            // Each arm gets a slightly different color shade
            val colorShift = arm % 4
            val armColor = when (colorShift) {
                0 -> Color.parseColor("#00FFFF")  // cyan
                1 -> Color.parseColor("#1080FF")  // electric blue
                2 -> Color.parseColor("#00EEFF")  // deep sky
                else -> Color.parseColor("#0088FF")  // sapphire
            }

            // Paint for the spiral arm
            val armPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = armColor
                style = Paint.Style.STROKE
                strokeWidth = 4f
                alpha = (opacity * 200).toInt()
                strokeCap = Paint.Cap.ROUND
            }

            for (s in 0..steps) {
                val tNorm = s.toFloat() / steps              // 0=outside, 1=core
                // Spiral curvature: more angle accumulated, tighter coil
                val coilAngle = tNorm * 5.0 * Math.PI + baseAngle + armRotation
                // Radius shrinks toward core, with pinch effect (power falloff)
                val r = scaledRadius * 0.95f * (1.0f - tNorm.pow(0.7f))
                // r drops below 8% of the radius once tNorm^0.7 passes about 0.916, i.e. near
                // tNorm 0.88 (step 176 of 200). Each arm therefore stops short of the core after
                // roughly 2.2 turns.
                if (r < scaledRadius * 0.08f) break          // stop before core
                val x = centerX + cos(coilAngle).toFloat() * r
                val y = centerY + sin(coilAngle).toFloat() * r
                if (!started) {
                    spiralPath.moveTo(x, y)
                    started = true
                } else {
                    spiralPath.lineTo(x, y)
                }
            }
            canvas.drawPath(spiralPath, armPaint)

            // Bright inner highlight on each arm
            val hlPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.parseColor("#CCFFFF")
                style = Paint.Style.STROKE
                strokeWidth = 1.0f
                alpha = (opacity * 80).toInt()
                strokeCap = Paint.Cap.ROUND
            }
            canvas.drawPath(spiralPath, hlPaint)
        }

        // ========== OUTER GATE FRAME (segmented ring) ==========
        val frameRotation = (rotationDegrees * Math.PI / 180.0).toFloat()

        // Draw segmented frame ring
        val segmentCount = 16
        val segmentPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#00FFFF")
            style = Paint.Style.STROKE
            strokeWidth = 3.5f
            alpha = (opacity * 220).toInt()
            strokeCap = Paint.Cap.ROUND
        }
        for (s in 0 until segmentCount) {
            val startAngle = (s.toFloat() / segmentCount) * Math.PI * 2.0 + frameRotation
            // Each of the 16 slots is 22.5° wide. The straight chord covers its first 60% (13.5°)
            // and leaves a 9° gap.
            val endAngle = ((s + 0.6f) / segmentCount) * Math.PI * 2.0 + frameRotation  // gap between segments
            val sx = centerX + scaledRadius * cos(startAngle).toFloat()
            val sy = centerY + scaledRadius * sin(startAngle).toFloat()
            val ex = centerX + scaledRadius * cos(endAngle).toFloat()
            val ey = centerY + scaledRadius * sin(endAngle).toFloat()
            canvas.drawLine(sx, sy, ex, ey, segmentPaint)
        }

        // Thick outer glow under the frame
        val frameGlow = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#0088FF")
            style = Paint.Style.STROKE
            strokeWidth = 6f
            // The glow pulses by ±10% of its base alpha and is then clamped to 40..180, so it
            // never disappears.
            alpha = (opacity * 80 * (0.9f + 0.1f * sin(seconds * 3.0f * speedMult))).toInt().coerceIn(40, 180)
        }
        canvas.drawCircle(centerX, centerY, scaledRadius + 2f, frameGlow)

        // Bright outer rim
        val rimPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#00DDFF")
            alpha = (opacity * 150 * (0.9f + 0.1f * sin(seconds * 3.0f * speedMult))).toInt().coerceIn(80, 255)
            style = Paint.Style.STROKE
            strokeWidth = 2f
        }
        canvas.drawCircle(centerX, centerY, scaledRadius, rimPaint)

        // ========== CENTER CORE (bright singularity) ==========
        // Bright white-blue center, like a black hole event horizon glow
        val coreFlicker = 0.8f + 0.2f * sin(seconds * 7.0f * speedMult).toFloat()
        // coreFlicker swings between 0.6 and 1.0, so the core radius ranges from 8.4% to 14% of
        // the scaled radius.
        val coreRadius = scaledRadius * 0.14f * coreFlicker

        // Soft outer core glow
        val coreGlow = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = RadialGradient(
                centerX, centerY, coreRadius * 2f,
                intArrayOf(
                    Color.parseColor("#FFFFFF"),
                    Color.parseColor("#88DDFF"),
                    Color.parseColor("#0044AA"),
                    Color.TRANSPARENT
                ),
                floatArrayOf(0f, 0.2f, 0.5f, 1f),
                Shader.TileMode.CLAMP
            )
            alpha = (opacity * 255).toInt()
        }
        canvas.drawCircle(centerX, centerY, coreRadius * 2f, coreGlow)

        // Small intense white-hot dot at the very center
        val coreDot = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            alpha = (opacity * 255 * coreFlicker).toInt().coerceIn(150, 255)
        }
        canvas.drawCircle(centerX, centerY, coreRadius * 0.35f, coreDot)
    }

    private fun generateLightningBolt(startAngle: Float, now: Long, scaledRadius: Float): LightningBolt {
        val segments = mutableListOf<Pair<Float, Float>>()
        val branches = mutableListOf<List<Pair<Float, Float>>>()

        // Start point on ring edge
        val startRad = Math.toRadians(startAngle.toDouble())
        val startX = centerX + cos(startRad).toFloat() * scaledRadius
        val startY = centerY + sin(startRad).toFloat() * scaledRadius

        // Random end point along a curved direction from the start
        val arcLength = scaledRadius * (0.3f + lightningRandom.nextFloat() * 0.4f)
        // The bolt leaves its start point in the outward radial direction, turned by arcWidth
        // (20–65°). Its length is 30–70% of the scaled radius.
        val arcWidth = 20f + lightningRandom.nextFloat() * 45f
        val endAngle = startAngle + arcWidth
        val endRad = Math.toRadians(endAngle.toDouble())
        val endX = startX + cos(endRad).toFloat() * arcLength
        val endY = startY + sin(endRad).toFloat() * arcLength

        // Generate organic bolt path with multiple points
        val points = generateCurvedBoltPath(startX, startY, endX, endY, centerX, centerY, scaledRadius)
        // Returns 10 points: the start, eight interpolated points and the exact end. The eighth
        // sits at t = 1, where curvature is zero, so it lies within jitter distance of the end.
        segments.addAll(points)

        // Add branches
        val branchCount = 1 + lightningRandom.nextInt(3)
        for (b in 0 until branchCount) {
            // With a 10-point path this picks an index from 1 to 8, so a branch never starts at
            // the bolt's first or last point. coerceAtMost keeps the index inside a shorter list.
            val branchStartIdx = 1 + lightningRandom.nextInt(max(1, points.size - 2))
            val branchStart = points[branchStartIdx.coerceAtMost(points.size - 1)]
            // Branches point 15–75° further round than the main bolt and are 20–60% of its length.
            val branchAngle = endAngle + 15f + lightningRandom.nextFloat() * 60f
            val branchLength = arcLength * (0.2f + lightningRandom.nextFloat() * 0.4f)
            val bRad = Math.toRadians(branchAngle.toDouble())
            val branchEndX = branchStart.first + cos(bRad).toFloat() * branchLength
            val branchEndY = branchStart.second + sin(bRad).toFloat() * branchLength

            // Generate jagged branch
            val branchPoints = generateJaggedLine(branchStart.first, branchStart.second, branchEndX, branchEndY, 3, scaledRadius * 0.04f)
            branches.add(branchPoints)
        }

        return LightningBolt(
            segments = segments,
            branches = branches,
            birthTime = now,
            lifetime = 80L + lightningRandom.nextInt(120),
            alpha = 0.6f + lightningRandom.nextFloat() * 0.4f
        )
    }

    private fun generateCurvedBoltPath(
        x1: Float, y1: Float,
        x2: Float, y2: Float,
        centerX: Float, centerY: Float,
        scaledRadius: Float
    ): List<Pair<Float, Float>> {
        val points = mutableListOf<Pair<Float, Float>>()
        points.add(Pair(x1, y1))

        // Interpolate with curvature and random jitter
        val steps = 8
        for (s in 1..steps) {
            val t = s.toFloat() / steps
            // Linear interpolation
            var x = x1 + (x2 - x1) * t
            var y = y1 + (y2 - y1) * t

            // Curvature away from center
            val curveAmount = sin(t * Math.PI).toFloat() * scaledRadius * 0.15f
            val dx = x - centerX
            val dy = y - centerY
            val dist = Math.hypot(dx.toDouble(), dy.toDouble()).toFloat()
            val nx = dx / dist
            val ny = dy / dist
            x += nx * curveAmount
            y += ny * curveAmount

            // Small random jitter
            x += (lightningRandom.nextFloat() - 0.5f) * scaledRadius * 0.05f
            y += (lightningRandom.nextFloat() - 0.5f) * scaledRadius * 0.05f

            points.add(Pair(x, y))
        }

        points.add(Pair(x2, y2))
        return points
    }

    private fun generateJaggedLine(
        x1: Float, y1: Float,
        x2: Float, y2: Float,
        depth: Int,
        displacement: Float
    ): List<Pair<Float, Float>> {
        // Each level splits the line at a jittered midpoint and shrinks the jitter by 0.55. Depth
        // 3 gives 2^3 + 1 = 9 points. drop(1) removes the shared midpoint so it is not listed
        // twice.
        if (depth <= 0) return listOf(Pair(x1, y1), Pair(x2, y2))
        val midX = (x1 + x2) / 2f + (lightningRandom.nextFloat() - 0.5f) * displacement
        val midY = (y1 + y2) / 2f + (lightningRandom.nextFloat() - 0.5f) * displacement
        return generateJaggedLine(x1, y1, midX, midY, depth - 1, displacement * 0.55f) +
               generateJaggedLine(midX, midY, x2, y2, depth - 1, displacement * 0.55f).drop(1)
    }

    private fun drawWarpGateLightning(canvas: Canvas) {
        val now = System.currentTimeMillis()
        val scaledRadius = wheelRadius * sizeMultiplier

        // Generate new bolts only at a throttled interval for performance
        val regenInterval = 35L  // ~28 fps for lightning generation
        // New bolts are created at most once every 35 ms, whatever the frame rate. Expired bolts
        // are also pruned only on these frames; between them the same bolts are redrawn with
        // changing flicker and fade.
        if (now - lastLightningGenTime > regenInterval) {
            lastLightningGenTime = now

            // Expire old bolts
            val activeBolts = lightningBolts.filter { now - it.birthTime < it.lifetime }.toMutableList()

            // Spawn 2-4 new bolts per regen cycle
            val spawnCount = 2 + lightningRandom.nextInt(3)
            // New bolts are appended after the survivors, so the cap below keeps the 24 newest.
            for (i in 0 until spawnCount) {
                val angle = lightningRandom.nextFloat() * 360f
                activeBolts.add(generateLightningBolt(angle, now, scaledRadius))
            }

            // Cap total count
            lightningBolts = if (activeBolts.size > 24) activeBolts.takeLast(24) else activeBolts
        }

        // Draw active bolts
        for (bolt in lightningBolts) {
            val age = now - bolt.birthTime
            // lifeFrac can exceed 1 for bolts that expired since the last prune; those are skipped
            // here.
            val lifeFrac = age.toFloat() / bolt.lifetime
            if (lifeFrac > 1f) continue

            // Flicker the bolt
            val flickerBase = 0.7f + 0.3f * sin(age * 0.05f) // fast flicker
            val flickerAmp = flickerBase.coerceIn(0.3f, 1f)
            // Full strength for the first 60% of life, then a linear fade. For example, lifeFrac
            // 0.8 gives 0.5.
            val fade = if (lifeFrac > 0.6f) (1f - lifeFrac) / 0.4f else 1f
            val alpha = (opacity * bolt.alpha * flickerAmp * fade * 255).toInt().coerceIn(0, 255)
            // Bolts too faint to see are skipped.
            if (alpha < 10) continue

            // Bolt color: light blue-white with a blue glow
            val boltColor = Color.parseColor("#CCEEFF")  // light blue-white
            val boltGlow = Color.parseColor("#4488FF")   // blue glow
            val boltPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = boltColor
                style = Paint.Style.STROKE
                strokeWidth = 2.5f
                this.alpha = alpha
                strokeCap = Paint.Cap.ROUND
                strokeJoin = Paint.Join.ROUND
            }
            val glowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = boltGlow
                style = Paint.Style.STROKE
                strokeWidth = 6f
                this.alpha = (alpha * 0.4f).toInt().coerceIn(0, 255)
                strokeCap = Paint.Cap.ROUND
                strokeJoin = Paint.Join.ROUND
            }

            // Draw main bolt
            val mainPath = Path()
            for ((i, pt) in bolt.segments.withIndex()) {
                if (i == 0) mainPath.moveTo(pt.first, pt.second)
                else mainPath.lineTo(pt.first, pt.second)
            }
            // The wide glow is drawn first so the thin bright core sits on top.
            canvas.drawPath(mainPath, glowPaint)
            canvas.drawPath(mainPath, boltPaint)

            // Draw branches
            val branchPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.parseColor("#99CCFF")
                style = Paint.Style.STROKE
                strokeWidth = 1.5f
                this.alpha = (alpha * 0.7f).toInt().coerceIn(0, 255)
                strokeCap = Paint.Cap.ROUND
                strokeJoin = Paint.Join.ROUND
            }
            val branchGlowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.parseColor("#3366CC")
                style = Paint.Style.STROKE
                strokeWidth = 4f
                this.alpha = (alpha * 0.25f).toInt().coerceIn(0, 255)
                strokeCap = Paint.Cap.ROUND
                strokeJoin = Paint.Join.ROUND
            }
            for (branch in bolt.branches) {
                val branchPath = Path()
                for ((i, pt) in branch.withIndex()) {
                    if (i == 0) branchPath.moveTo(pt.first, pt.second)
                    else branchPath.lineTo(pt.first, pt.second)
                }
                canvas.drawPath(branchPath, branchGlowPaint)
                canvas.drawPath(branchPath, branchPaint)
            }
        }
    }

    private fun drawClassicStyle(canvas: Canvas) {
        // Draw segments only when active
        if (isActive) {
            drawClassicSegments(canvas)
        }

        // Draw outer ring (the fixed boundary of the circle)
        val outerRingPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#505050")  // Dark gray
            style = Paint.Style.STROKE
            strokeWidth = 8f
            alpha = (opacity * 255).toInt()
        }
        canvas.drawCircle(centerX, centerY, wheelRadius * sizeMultiplier, outerRingPaint)

        // Calculate touch offset for deadzone ball
        var touchOffsetX = 0f
        var touchOffsetY = 0f
        if (currentTouchX != 0f || currentTouchY != 0f) {
            val diffX = currentTouchX - centerX
            val diffY = currentTouchY - centerY
            val distance = Math.hypot(diffX.toDouble(), diffY.toDouble()).toFloat()
            val maxOffset = wheelRadius * 0.2f
            if (distance > 0) {
                val ratio = min(1f, maxOffset / distance)
                touchOffsetX = diffX * ratio
                touchOffsetY = diffY * ratio
            }
        }

        // Draw deadzone ball
        drawClassicDeadZone(canvas, touchOffsetX, touchOffsetY)

        // Draw segment titles only when drawing segments (active), position numbers when inactive
        if (isActive) {
            drawSegmentIndicators(canvas)
        } else {
            drawPositionNumbers(canvas)
        }
    }

    private fun drawClassicDeadZone(canvas: Canvas, offsetX: Float, offsetY: Float) {
        // Draw a 3D-looking dead zone ball with depth effect
        val ballCenterX = centerX + offsetX
        val ballCenterY = centerY + offsetY
        // With wheelRadius 160 and sizeMultiplier 1, the dead zone radius is 56 px and the ball
        // radius 19.6 px.
        val deadZoneRadius = wheelRadius * 0.35f * sizeMultiplier

        // Grayish dead zone background
        val ballPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#A0A0A0")  // Grayish background color
            style = Paint.Style.FILL
            alpha = (opacity * 255).toInt()
        }
        canvas.drawCircle(ballCenterX, ballCenterY, deadZoneRadius, ballPaint)

        // Draw depth rings for 3D effect
        for (ring in 1..3) {
            val ringRadius = (ring.toFloat() / 3f) * deadZoneRadius
            val ringPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.parseColor("#808080")  // Darker gray for depth rings
                style = Paint.Style.STROKE
                strokeWidth = 0.8f
                alpha = (opacity * 140).toInt()
            }
            canvas.drawCircle(ballCenterX, ballCenterY, ringRadius, ringPaint)
        }

        // The ball itself sits inside the dead zone
        val ballRadius = deadZoneRadius * 0.35f

        // Draw shadow under the ball for 3D lift effect
        val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#404040")
            style = Paint.Style.FILL
            alpha = (opacity * 150).toInt()
        }
        val shadowY = ballCenterY + ballRadius * 0.3f
        canvas.drawCircle(ballCenterX, shadowY, ballRadius, shadowPaint)

        // Draw the light gray ball
        val ballFillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#D0D0D0")
            style = Paint.Style.FILL
            alpha = (opacity * 255).toInt()
        }
        canvas.drawCircle(ballCenterX, ballCenterY, ballRadius, ballFillPaint)

        // Add specular highlight for shine
        val highlightPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            style = Paint.Style.FILL
            alpha = (opacity * 200).toInt()
        }
        val highlightRadius = ballRadius * 0.35f
        canvas.drawCircle(
            ballCenterX - ballRadius * 0.25f,
            ballCenterY - ballRadius * 0.25f,
            highlightRadius,
            highlightPaint
        )

        // Draw dark outline ring
        val outlinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#606060")   // Dark gray outline
            style = Paint.Style.STROKE
            strokeWidth = 1f
            alpha = (opacity * 200).toInt()
        }
        canvas.drawCircle(ballCenterX, ballCenterY, ballRadius, outlinePaint)
    }

    private fun drawClassicPositionMarkers(canvas: Canvas) {
        // Draw position markers (small tick marks at each segment position)
        val markerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#606060")
            strokeWidth = 3f
            strokeCap = Paint.Cap.ROUND
        }

        for (segment in 1..8) {
            val angle = getAngleForSegment(segment)
            val radians = Math.toRadians(angle.toDouble())
            val markerLength = 15f
            val startX = centerX + (wheelRadius - markerLength) * cos(radians).toFloat()
            val startY = centerY + (wheelRadius - markerLength) * sin(radians).toFloat()
            val endX = centerX + wheelRadius * cos(radians).toFloat()
            val endY = centerY + wheelRadius * sin(radians).toFloat()
            canvas.drawLine(startX, startY, endX, endY, markerPaint)
        }
    }

    private fun drawClassicSegments(canvas: Canvas) {
        // Draw pie segments (8 segments, each 45 degrees) - subtle transparent background
        val segmentRadius = wheelRadius * 0.95f * sizeMultiplier  // Inset to avoid clipping at edges

        for (i in 1..8) {
            // Canvas arc angles start at 3 o'clock and run clockwise. Segment 1 spans -112.5° to
            // -67.5°, centred on -90° (straight up). This matches getAngleForSegment and the
            // selection in updateCurrentSegment.
            val startAngle = (i - 1) * 45f - 90f - 22.5f  // Centered on each direction, starting from top
            val sweepAngle = 45f  // Each segment is 45 degrees

            segmentBounds.set(
                centerX - segmentRadius, centerY - segmentRadius,
                centerX + segmentRadius, centerY + segmentRadius
            )

            val paint = segmentPaints[i - 1]
            paint.alpha = (opacity * 50).toInt()  // Subtle transparency

            canvas.drawArc(segmentBounds, startAngle, sweepAngle, true, paint)
        }
    }

    private fun drawSegments(canvas: Canvas) {
        val innerRadius = wheelRadius / 2f * sizeMultiplier  // Inner circle radius
        // Wedges reach 1.5 × wheelRadius, the same outer limit used by updateCurrentSegment and
        // isWithinJoystickArea, so the drawn area matches the touchable area.
        val segmentRadius = wheelRadius * 1.5f * sizeMultiplier  // Segments extend beyond the ring

        for (i in 1..8) {
            val startAngle = (i - 1) * 45f - 90f - 22.5f  // Centered on each direction, starting from top
            val sweepAngle = 45f  // Each segment is 45 degrees

            segmentBounds.set(
                centerX - segmentRadius, centerY - segmentRadius,
                centerX + segmentRadius, centerY + segmentRadius
            )

            // segmentHighlightPaint is shared as well, and its alpha is overwritten on the next
            // line. The selected wedge therefore differs from the others only in colour, not in
            // opacity.
            val paint = if (i == currentSegment) segmentHighlightPaint else segmentPaints[i - 1]
            paint.alpha = (opacity * 40).toInt()  // Subtle transparency

            canvas.drawArc(segmentBounds, startAngle, sweepAngle, true, paint)
        }

        // Cut out the inner circle (deadzone) - erase the center
        innerBounds.set(
            centerX - innerRadius, centerY - innerRadius,
            centerX + innerRadius, centerY + innerRadius
        )
        // Must run after the wedges are drawn, or they would paint over the cleared area. Anything
        // already drawn inside innerRadius in this layer is erased as well, so orbs and labels
        // have to be drawn after this step.
        canvas.drawArc(innerBounds, 0f, 360f, true, erasePaint)
    }

    private fun drawGlossyOrb(canvas: Canvas, touchOffsetX: Float = 0f, touchOffsetY: Float = 0f) {
        val innerRadius = wheelRadius / 2f * sizeMultiplier

        // Apply touch offset to orb center
        var orbCenterX = centerX + touchOffsetX
        var orbCenterY = centerY + touchOffsetY

        // Draw main orb with glossy gradient (offset for 3D effect based on touch position)
        val gradientOffsetX = orbCenterX - innerRadius * 0.15f
        val gradientOffsetY = orbCenterY - innerRadius * 0.15f
        val baseGradient = RadialGradient(
            gradientOffsetX,
            gradientOffsetY,
            innerRadius,
            intArrayOf(
                Color.parseColor("#FFCC00"),  // bright yellow
                Color.parseColor("#FF7700"),  // orange
                Color.parseColor("#CC2200")   // deep red
            ),
            floatArrayOf(0f, 0.5f, 1f),
            Shader.TileMode.CLAMP
        )
        val orbPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = baseGradient
            alpha = (opacity * 255).toInt()
        }
        canvas.drawCircle(orbCenterX, orbCenterY, innerRadius, orbPaint)

        // Draw glossy white highlight (classic style)
        val reflectionRadius = innerRadius * 0.45f
        val reflectionCenterX = orbCenterX - innerRadius * 0.28f
        val reflectionCenterY = orbCenterY - innerRadius * 0.28f
        val reflectionGradient = RadialGradient(
            reflectionCenterX,
            reflectionCenterY,
            reflectionRadius,
            intArrayOf(
                Color.WHITE,  // solid white highlight
                Color.TRANSPARENT
            ),
            floatArrayOf(0f, 1f),
            Shader.TileMode.CLAMP
        )
        val reflectionPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = reflectionGradient
            alpha = (opacity * 170).toInt()
        }
        canvas.drawCircle(reflectionCenterX, reflectionCenterY, reflectionRadius, reflectionPaint)

        // Draw 4 small stars on the orb
        drawOrbStars(canvas, innerRadius, orbCenterX, orbCenterY)
    }

    private fun drawOrbStars(canvas: Canvas, orbRadius: Float, orbCenterX: Float, orbCenterY: Float) {
        // Draw 4 small red stars in the 4 directions around the orb
        val starPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#FF0033")  // Bright red
            alpha = (opacity * 255).toInt()
        }

        val starRadius = orbRadius * 0.15f  // Small stars
        val starOffsetFromCenter = orbRadius * 0.45f  // Distance from orb center

        // Angles for 4 cardinal directions: right (0°), bottom (90°), left (180°), top (270°)
        val angles = listOf(0f, 90f, 180f, 270f)

        for (angle in angles) {
            val radians = Math.toRadians(angle.toDouble())
            val starX = orbCenterX + cos(radians).toFloat() * starOffsetFromCenter
            val starY = orbCenterY + sin(radians).toFloat() * starOffsetFromCenter

            drawStar(canvas, starX, starY, starRadius, starPaint)
        }
    }

    private fun drawStar(canvas: Canvas, centerX: Float, centerY: Float, radius: Float, paint: Paint) {
        // Draw a 5-pointed star
        val points = FloatArray(10)
        for (i in 0..4) {
            // Stepping 144° visits the five outer points in pentagram order, so joining them in
            // sequence draws the crossing lines. The path starts at the top point.
            val angle = Math.toRadians((i * 144 - 90).toDouble())  // 5 points, 144° apart
            points[i * 2] = centerX + (radius * cos(angle)).toFloat()
            points[i * 2 + 1] = centerY + (radius * sin(angle)).toFloat()
        }

        // Create path for star
        val path = Path().apply {
            moveTo(points[0], points[1])
            for (i in 1..4) {
                lineTo(points[(i * 2) % 10], points[(i * 2 + 1) % 10])
            }
            close()
        }

        canvas.drawPath(path, paint)
    }

    private fun drawRadarCenterTriangle(canvas: Canvas) {
        // Red triangle pointing up in center
        val trianglePath = Path()
        val pointerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#FF0000")  // Red
            style = Paint.Style.FILL
            alpha = (opacity * 220).toInt()
        }

        val triangleSize = wheelRadius * 0.08f * sizeMultiplier

        // Triangle pointing up
        trianglePath.apply {
            moveTo(centerX, centerY - triangleSize)
            lineTo(centerX - triangleSize * 0.7f, centerY + triangleSize * 0.5f)
            lineTo(centerX + triangleSize * 0.7f, centerY + triangleSize * 0.5f)
            close()
        }

        canvas.drawPath(trianglePath, pointerPaint)
    }

    private fun drawRadarGridLines(canvas: Canvas) {
        // Cross hair grid inside
        val scaledRadius = wheelRadius * sizeMultiplier
        val gridPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#00FF00")  // Bright green
            strokeWidth = 1.2f
            alpha = (opacity * 100).toInt()
        }

        val gridLineLength = scaledRadius * 0.95f
        val gridSpacing = scaledRadius * 0.25f

        // Create clipping path to keep grid within circle
        val clipPath = Path().apply {
            addCircle(centerX, centerY, scaledRadius, Path.Direction.CW)
        }
        // The clip keeps the grid inside the radar circle. The matching restore removes it before
        // any later drawing.
        canvas.save()
        canvas.clipPath(clipPath)

        // Horizontal lines
        val gridHalf = gridLineLength.toInt()
        val gridStep = gridSpacing.toInt()
        // step needs a positive value, so this requires a scaled radius of at least 4 px (4 × 0.25
        // = 1). Below that, gridStep is 0 and the range call throws.
        for (i in -gridHalf..gridHalf step gridStep) {
            // The centre axes are skipped here and drawn below with a brighter, thicker paint.
            if (i != 0) {
                canvas.drawLine(centerX - gridLineLength, centerY + i, centerX + gridLineLength, centerY + i, gridPaint)
            }
        }

        // Vertical lines
        for (i in -gridHalf..gridHalf step gridStep) {
            if (i != 0) {
                canvas.drawLine(centerX + i, centerY - gridLineLength, centerX + i, centerY + gridLineLength, gridPaint)
            }
        }

        // Draw center vertical and horizontal lines
        val centerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#00FF00")
            strokeWidth = 1.5f
            alpha = (opacity * 120).toInt()
        }
        canvas.drawLine(centerX - gridLineLength, centerY, centerX + gridLineLength, centerY, centerPaint)
        canvas.drawLine(centerX, centerY - gridLineLength, centerX, centerY + gridLineLength, centerPaint)

        canvas.restore()
    }

    private fun drawRadarDirectionMarkers(canvas: Canvas) {
        // Draw N, E, S, W directional indicators
        val markerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#FFFF00")  // Yellow
            style = Paint.Style.FILL
            alpha = (opacity * 200).toInt()
        }

        val markerSize = wheelRadius * 0.06f * sizeMultiplier
        val markerDistance = wheelRadius * 0.92f * sizeMultiplier

        // North (top)
        drawDirectionTriangle(canvas, centerX, centerY - markerDistance, 0f, markerSize, markerPaint)
        // East (right)
        drawDirectionTriangle(canvas, centerX + markerDistance, centerY, 90f, markerSize, markerPaint)
        // South (bottom)
        drawDirectionTriangle(canvas, centerX, centerY + markerDistance, 180f, markerSize, markerPaint)
        // West (left)
        drawDirectionTriangle(canvas, centerX - markerDistance, centerY, 270f, markerSize, markerPaint)
    }

    private fun drawDirectionTriangle(canvas: Canvas, x: Float, y: Float, direction: Float, size: Float, paint: Paint) {
        val path = Path()
        // direction is in canvas degrees: 0 points the tip toward +x (right) and 90 toward +y
        // (down). The two base corners sit perpendicular to it, at 60% of size.
        val angle = Math.toRadians(direction.toDouble()).toFloat()

        // Triangle pointing in the given direction
        val tipX = x + cos(angle) * size
        val tipY = y + sin(angle) * size
        val side1X = x + cos(angle + Math.PI.toFloat() / 2) * size * 0.6f
        val side1Y = y + sin(angle + Math.PI.toFloat() / 2) * size * 0.6f
        val side2X = x - cos(angle + Math.PI.toFloat() / 2) * size * 0.6f
        val side2Y = y - sin(angle + Math.PI.toFloat() / 2) * size * 0.6f

        path.moveTo(tipX, tipY)
        path.lineTo(side1X, side1Y)
        path.lineTo(side2X, side2Y)
        path.close()

        canvas.drawPath(path, paint)
    }

    private fun drawRadarSweepLine(canvas: Canvas) {
        val time = System.currentTimeMillis()
        val sweepDuration = 4000  // 4 second rotation
        // One turn every 4 s: time % 4000 = 1000 gives 90°. drawRadarDetectedBlips repeats this
        // calculation so the blips light up in step with the line.
        val sweepAngle = (time % sweepDuration) / sweepDuration.toFloat() * 360f
        val scaledRadius = wheelRadius * sizeMultiplier

        val sweepPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#00FF00")  // Bright green
            alpha = (opacity * 255).toInt()
            strokeWidth = 3f
        }

        // Draw the sweeping line from center to edge
        val sweepRad = Math.toRadians(sweepAngle.toDouble()).toFloat()
        val lineEndX = centerX + cos(sweepRad) * scaledRadius
        val lineEndY = centerY + sin(sweepRad) * scaledRadius

        canvas.drawLine(centerX, centerY, lineEndX, lineEndY, sweepPaint)

        // Draw trailing effect (dimmer lines behind)
        val trailPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#00FF00")
            strokeWidth = 2f
        }

        for (i in 1..3) {
            // Three trails at 10°, 20° and 30° behind the line, with alpha 60, 40 and 20 scaled by
            // opacity and never below 10. Negative angles are fine for cos and sin.
            val trailAngle = (sweepAngle - i * 10f) % 360f
            val trailRad = Math.toRadians(trailAngle.toDouble()).toFloat()
            val trailEndX = centerX + cos(trailRad) * scaledRadius
            val trailEndY = centerY + sin(trailRad) * scaledRadius
            trailPaint.alpha = (opacity * (80 - i * 20)).toInt().coerceAtLeast(10)
            canvas.drawLine(centerX, centerY, trailEndX, trailEndY, trailPaint)
        }
    }

    private fun drawRadarDetectedBlips(canvas: Canvas) {
        val time = System.currentTimeMillis()
        val sweepDuration = 4000
        val sweepAngle = (time % sweepDuration) / sweepDuration.toFloat() * 360f

        // Draw blips at different segments (these are static but flash when sweep passes over them)
        val blipPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
        }

        // Blip angles count from 3 o'clock, not from the top as the segments do.
        for (i in 1..8) {
            val segmentAngle = (i - 1) * 45f
            val segmentRad = Math.toRadians(segmentAngle.toDouble()).toFloat()

            // Blip position at a fixed distance from center
            val blipDistance = wheelRadius * 0.5f * sizeMultiplier
            val blipX = centerX + cos(segmentRad) * blipDistance
            val blipY = centerY + sin(segmentRad) * blipDistance

            // Brightness flashes when sweep line passes over it
            val angleDiff = Math.abs((segmentAngle % 360) - (sweepAngle % 360))
            // Shortest angular distance around the circle. A blip at 0° and the sweep at 350° are
            // 10° apart, giving brightness 1 − 10/25 = 0.6.
            val normalizedDiff = minOf(angleDiff, 360 - angleDiff)
            val isInSweep = normalizedDiff < 25f
            val brightness = if (isInSweep) {
                1f - (normalizedDiff / 25f)
            } else {
                0.25f
            }

            // Draw blip with bright green
            blipPaint.color = Color.parseColor("#00FF00")
            blipPaint.alpha = (opacity * (60 + 160 * brightness)).toInt()
            // With wheelRadius 160 and sizeMultiplier 1, a blip measures about 13.9 px at rest
            // (brightness 0.25) and 23.5 px when the sweep is on it.
            val blipSize = ((wheelRadius / 15f) + (wheelRadius / 25f * brightness * 2f)) * sizeMultiplier
            canvas.drawCircle(blipX, blipY, blipSize, blipPaint)

            // Draw a highlight/glow when it's in the sweep
            if (isInSweep && brightness > 0.3f) {
                val glowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = Color.parseColor("#FFFF00")  // Bright yellow flash
                    alpha = (opacity * 120 * brightness).toInt()
                    style = Paint.Style.STROKE
                    strokeWidth = 1.5f
                }
                canvas.drawCircle(blipX, blipY, blipSize * 2.2f, glowPaint)
            }
        }
    }

    private fun drawRadarGlowGradient(canvas: Canvas) {
        // Similar to minimalist - segments with radar styling
        val innerRadius = wheelRadius / 2f * sizeMultiplier
        val segmentRadius = wheelRadius * 1.5f * sizeMultiplier

        for (i in 1..8) {
            val startAngle = (i - 1) * 45f - 90f - 22.5f
            val sweepAngle = 45f

            segmentBounds.set(
                centerX - segmentRadius, centerY - segmentRadius,
                centerX + segmentRadius, centerY + segmentRadius
            )

            val glowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.parseColor("#00FF00")  // Bright green
                alpha = (opacity * 50).toInt()
            }

            canvas.drawArc(segmentBounds, startAngle, sweepAngle, true, glowPaint)
        }

        // Erase center
        innerBounds.set(
            centerX - innerRadius, centerY - innerRadius,
            centerX + innerRadius, centerY + innerRadius
        )
        canvas.drawArc(innerBounds, 0f, 360f, true, erasePaint)
    }

    private fun drawSegmentIndicators(canvas: Canvas) {
        // Use the appropriate text paint for the current style
        val textPaintToUse = when {
            joystickStyle == JoystickSizeStore.JoystickStyle.CLASSIC -> classicTextPaint
            orbStyle -> orbTextPaint
            else -> textPaint
        }
        val activeTextPaintToUse = when {
            joystickStyle == JoystickSizeStore.JoystickStyle.CLASSIC -> classicActiveTextPaint
            orbStyle -> orbActiveTextPaint
            else -> activeTextPaint
        }

        // Apply user-configured font size to paints
        textPaintToUse.textSize = textFontSize
        activeTextPaintToUse.textSize = textFontSize

        // Apply opacity to text paints
        textPaintToUse.alpha = (opacity * 255).toInt()
        activeTextPaintToUse.alpha = (opacity * 255).toInt()

        // Draw text for all 8 segments (centered in their wedge area)
        for (i in 1..8) {
            val angle = getAngleForSegment(i)
            val radians = Math.toRadians(angle.toDouble())
            val textDistance = wheelRadius * 0.75f * sizeMultiplier  // Position text in middle of segment
            val textX = centerX + textDistance * cos(radians).toFloat()
            val textY = centerY + textDistance * sin(radians).toFloat()

            // Get segment name from config, empty if none
            val segmentName = config.points.getOrNull(i - 1)?.name.orEmpty()
            // With fewer than 8 configured points, or a blank name, the wedge shows its number
            // instead.
            val displayName = segmentName.ifEmpty { i.toString() }
            val paint = if (i == currentSegment) activeTextPaintToUse else textPaintToUse
            canvas.drawText(displayName, textX, textY, paint)
        }

        // Update display text if there's an active segment
        if (currentSegment > 0) {
            // displayText is set as a side effect of drawing, so it reflects a new selection only
            // after a frame has been drawn.
            val segmentName = config.points.getOrNull(currentSegment - 1)?.name.orEmpty()
            displayText = segmentName.ifEmpty { currentSegment.toString() }
        }
    }

    private fun drawPositionNumbers(canvas: Canvas) {
        // Draw numbers in their proper wedge locations (same as active display) but with inactive paint
        val textPaintToUse = when {
            joystickStyle == JoystickSizeStore.JoystickStyle.CLASSIC -> classicTextPaint
            orbStyle -> orbTextPaint
            else -> textPaint
        }

        // Apply user-configured font size
        textPaintToUse.textSize = textFontSize

        // Apply opacity to paint
        textPaintToUse.alpha = (opacity * 255).toInt()

        for (i in 1..8) {
            val angle = getAngleForSegment(i)
            val radians = Math.toRadians(angle.toDouble())
            val textDistance = wheelRadius * 0.75f * sizeMultiplier  // Same distance as active text
            val textX = centerX + textDistance * cos(radians).toFloat()
            val textY = centerY + textDistance * sin(radians).toFloat()

            // Get segment name from config, empty if none
            val segmentName = config.points.getOrNull(i - 1)?.name.orEmpty()
            val displayName = segmentName.ifEmpty { i.toString() }
            canvas.drawText(displayName, textX, textY, textPaintToUse)
        }
    }

    /**
     * Consume or release touch events near the joystick area.
     *
     * Returns true if the event was consumed (within the joystick area),
     * false otherwise.
     */
    override fun onTouchEvent(event: android.view.MotionEvent): Boolean {
        if (!config.enabled) return false

        val x = event.x
        val y = event.y

        when (event.action) {
            android.view.MotionEvent.ACTION_DOWN -> {
                // A DOWN outside the area returns false so the touch falls through to views
                // beneath, and consumingTouch makes this view ignore the rest of that gesture.
                // Inside the area, a pending momentum frame is cancelled first, because its final
                // step sets isActive back to false.
                if (isWithinJoystickArea(x, y)) {
                    // Stop any running momentum animation so it doesn't reset isActive
                    momentumRunnable?.let { momentumHandler?.removeCallbacks(it) }
                    momentumOffsetX = 0f
                    momentumOffsetY = 0f
                    rotationAngle = 0f
                    isActive = true
                    consumingTouch = true
                    swipeStartX = x; swipeStartY = y
                    currentTouchX = x
                    currentTouchY = y
                    isSwiping = false
                    hasFiredThisSession = false
                    lastSegmentForSwipe = 0

                    updateCurrentSegment(x, y)
                    invalidate()
                    return true
                }
                consumingTouch = false
                return false
            }
            android.view.MotionEvent.ACTION_MOVE -> {
                if (!consumingTouch) return false
                currentTouchX = x
                currentTouchY = y
                // Track velocity for momentum
                val now = System.currentTimeMillis()
                // lastTouchTime is 0 until the first MOVE and is reset to 0 on release, so the
                // first MOVE of each touch only records a sample. The dtSec check avoids dividing
                // by zero when two moves share a millisecond.
                if (lastTouchTime > 0) {
                    val dtSec = (now - lastTouchTime) / 1000f
                    if (dtSec > 0) {
                        velocityX = (x - lastTouchX) / dtSec
                        velocityY = (y - lastTouchY) / dtSec
                    }
                }
                lastTouchX = x; lastTouchY = y; lastTouchTime = now

                // Detect swipe — use a pixel threshold
                if (!isSwiping) {
                    val dx = x - swipeStartX
                    val dy = y - swipeStartY
                    val threshold = 5f  // 5 pixels — tiny movement still counts
                    // Compares squared distances to avoid a square root. A move of dx 3, dy 4
                    // exactly meets the 5 px threshold.
                    if (dx * dx + dy * dy >= threshold * threshold) {
                        isSwiping = true
                    }
                }

                if (isWithinWheelRange(x, y)) {
                    updateCurrentSegment(x, y)

                    // Auto-activate if user started swiping
                    if (isSwiping && currentSegment > 0 && !isActive) {
                        isActive = true
                    }

                    // Fire segment command once as user swipes through segments
                    if (isSwiping && !hasFiredThisSession && currentSegment > 0 &&
                        currentSegment != lastSegmentForSwipe) {
                        // At most one command fires per touch: the first segment reached after the
                        // swipe starts whose command is non-empty. A segment with an empty command
                        // still updates lastSegmentForSwipe but leaves hasFiredThisSession false,
                        // so the next segment can still fire.
                        lastSegmentForSwipe = currentSegment
                        val point = config.points.getOrNull(currentSegment - 1)
                        if (point != null && point.command.isNotEmpty()) {
                            onJoystickExecute?.invoke(point.command)
                            hasFiredThisSession = true
                        }
                    }
                } else if (!isSwiping) {
                    // Reached only before the 5 px swipe threshold is crossed. Once swiping,
                    // moving out of the ring keeps the last segment selected.
                    currentSegment = 0
                    displayText = ""
                }
                invalidate()
                return true
            }
            android.view.MotionEvent.ACTION_UP,
            android.view.MotionEvent.ACTION_CANCEL -> {
                if (!consumingTouch) return false

                // On each tap (no swipe), fire the currently selected segment's command; a gesture
                // the system cancels is no tap and fires nothing.
                if (event.action == android.view.MotionEvent.ACTION_UP && !isSwiping && currentSegment in 1..8) {
                    // A tap fires only when no swipe was detected, so a touch that already fired
                    // during its swipe never fires again on release.
                    val point = config.points.getOrNull(currentSegment - 1)
                    if (point != null && point.command.isNotEmpty()) {
                        onJoystickExecute?.invoke(point.command)
                    }
                }

                // Touch coordinates of exactly 0 are the "no touch" marker read by the orb and
                // classic-ball offset code. They must be reset here for the orb or ball to return
                // to the centre.
                currentSegment = 0
                displayText = ""
                currentTouchX = 0f
                currentTouchY = 0f
                isActive = false
                momentumOffsetX = 0f; momentumOffsetY = 0f
                rotationAngle = 0f
                // Drops the old bolts so the next press starts without stale lightning.
                lightningBolts = emptyList()
                momentumRunnable?.let { momentumHandler?.removeCallbacks(it) }
                // Reset so the first MOVE of the next gesture does not compute a velocity across
                // two touches.
                lastTouchTime = 0
                invalidate()
                consumingTouch = false
                return true
            }
            else -> return false
        }
    }

    private fun startMomentumAnimation() {
        if (momentumHandler == null) momentumHandler = Handler(context.mainLooper)
        momentumRunnable?.let { momentumHandler?.removeCallbacks(it) }

        // Keep isActive true during momentum animation
        isActive = true

        val startTime = System.currentTimeMillis()
        val duration = 2000L
        val constraintRadius = wheelRadius * 0.2f

        momentumRunnable = object : Runnable {
            override fun run() {
                val elapsed = System.currentTimeMillis() - startTime
                // On completion, offsets and rotation are zeroed and isActive is cleared, ending
                // the visual feedback.
                if (elapsed >= duration) {
                    momentumOffsetX = 0f
                    momentumOffsetY = 0f
                    rotationAngle = 0f
                    isActive = false
                    invalidate()
                    return
                }

                // Wobble amplitude shrinks linearly from 20% of wheelRadius to 0 over the 2 s;
                // halfway through it is 10%. The x and y frequencies differ (15π and 12π over the
                // run), so the path does not retrace a straight line.
                val progress = elapsed / duration.toFloat()
                val wobbleX = sin(progress * 15f * Math.PI.toFloat()) * constraintRadius * (1f - progress)
                val wobbleY = cos(progress * 12f * Math.PI.toFloat()) * constraintRadius * (1f - progress)
                val rotationSpeed = (1f - progress) * 360f
                // rotationSpeed is in degrees per second, and 0.016 matches the 16 ms repost
                // delay. Rotation starts at about 5.8° per frame and slows to 0.
                rotationAngle = (rotationAngle + rotationSpeed * 0.016f) % 360f
                momentumOffsetX = wobbleX
                momentumOffsetY = wobbleY
                invalidate()
                // Reposts itself every 16 ms until duration is reached; the first run is posted
                // immediately below.
                momentumHandler?.postDelayed(this, 16)
            }
        }
        momentumHandler?.post(checkNotNull(momentumRunnable))
    }

    private fun updateCurrentSegment(x: Float, y: Float) {
        val dx = x - centerX
        val dy = y - centerY
        val distance = Math.hypot(dx.toDouble(), dy.toDouble()).toFloat()

        // Only select segment if within the valid ring range
        val minDistance = wheelRadius / 2f * sizeMultiplier  // Ignore deadzone
        val maxDistance = wheelRadius * 1.5f * sizeMultiplier  // Allow going to segment edges

        // Touches in the deadzone or past the outer wedge edge select nothing. With wheelRadius
        // 160 and sizeMultiplier 1, the valid ring is 80 to 240 px from the centre.
        if (distance < minDistance || distance > maxDistance) {
            currentSegment = 0  // Outside valid range
            return
        }

        val angle = Math.toDegrees(atan2(dy.toDouble(), dx.toDouble())).toFloat()
        // atan2 returns -180..180, with 0° pointing right and 90° pointing down because screen y
        // grows downward. Adding 90 puts 0° at the top. Kotlin % keeps the sign, so raw angles
        // from -180 to -90 come out negative and are wrapped on the next line.
        val normalizedAngle = (angle + 90f) % 360f  // Rotate so 0° is at top
        val positiveAngle = if (normalizedAngle < 0) normalizedAngle + 360f else normalizedAngle
        // Maps the rotated angle to 1..8, with each 45° sector centred on its direction. Adding
        // 22.5 before dividing shifts the boundaries: straight up is 0°, giving 0.5 and segment 1.
        // Straight right is 90°, giving 2.5 and segment 3. 340° gives 8.05, and 8 % 8 = 0 gives
        // segment 1 again.
        currentSegment = (((positiveAngle + 22.5f) / 45f).toInt() % 8) + 1
    }

    private fun isWithinWheelRange(x: Float, y: Float): Boolean {
        val dx = x - centerX
        val dy = y - centerY
        val distance = Math.hypot(dx.toDouble(), dy.toDouble()).toFloat()

        // Only respect the ring boundaries (segments are fixed in place)
        val minDistance = wheelRadius / 2f * sizeMultiplier  // Ignore deadzone
        val maxDistance = wheelRadius * 1.5f * sizeMultiplier  // Allow going to segment edges

        return distance >= minDistance && distance <= maxDistance
    }

    private fun isWithinJoystickArea(x: Float, y: Float): Boolean {
        val dx = x - centerX
        val dy = y - centerY
        val distance = Math.hypot(dx.toDouble(), dy.toDouble()).toFloat()
        // Includes the deadzone, so a press on the centre is still consumed even though it selects
        // no segment.
        val maxDistance = wheelRadius * 1.5f * sizeMultiplier  // Slightly larger than wheel
        return distance <= maxDistance
    }

    private fun getAngleForSegment(segment: Int): Float {
        // Angles are canvas degrees: segment 1 → -90° (top), 3 → 0° (right), 5 → 90° (bottom), 7 →
        // 180° (left).
        return (segment - 1) * 45f - 90f  // Offset by -90 so 0° is at top, then segments are evenly spaced
    }
}
