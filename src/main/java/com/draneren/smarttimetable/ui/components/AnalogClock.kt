/*
 * Draws a 24-hour clock face on a Compose Canvas. It has a dial, a translucent wedge for each
 * activity's time span, boundary lines, hour labels and ticks, and one red hand for the given
 * time. Every angle comes from timeToAngle24, which maps a time of day to degrees clockwise from
 * midnight at the top. That angle is then shifted by -90 because Canvas angles start at 3 o'clock.
 * Drawing order sets the layering: the wedges go first, and the white inner disc then covers their
 * centers so they read as a ring.
 */
package com.draneren.smarttimetable.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.draneren.smarttimetable.data.model.Activity
import java.util.Locale
import kotlin.math.cos
import kotlin.math.sin

@Composable
fun AnalogClock(
    currentHour: Int,
    currentMinute: Int,
    activities: List<Activity>,
    modifier: Modifier = Modifier,
    diameter: Dp = 260.dp
) {
    // Kept across recompositions so the hour labels can be measured before they are drawn.
    val textMeasurer = rememberTextMeasurer()

    Canvas(modifier = modifier.size(diameter)) {
        val cx = size.width / 2
        val cy = size.height / 2
        // The 20px margin leaves room for the dial, which is drawn at radius + 10. The dial
        // therefore extends 10px past the arcs and stays 10px inside the canvas edge.
        val radius = size.minDimension / 2 - 20f

        // === DIAL BACKGROUND ===
        // Filled dial with an outer ring
        drawCircle(
            color = Color(0xFFF5F5F5),
            radius = radius + 10f,
            center = Offset(cx, cy)
        )
        drawCircle(
            color = Color(0xFFE0E0E0),
            radius = radius + 10f,
            center = Offset(cx, cy),
            style = Stroke(width = 2f)
        )

        // === 24-HOUR ACTIVITY ARCS ===
        val arcRect = Offset(cx - radius, cy - radius)
        val arcSize = Size(radius * 2, radius * 2)

        for (activity in activities) {
            val startAngle = timeToAngle24(activity.startHour, activity.startMinute)
            val endAngle = timeToAngle24(activity.endHour, activity.endMinute)
            // Handles activities that cross midnight: 22:00 gives 330°, 02:00 gives 30°, so the
            // sweep is 30 + 30 = 60°. Equal start and end times give a sweep of 0, so no wedge is
            // drawn.
            val sweep = if (endAngle >= startAngle) endAngle - startAngle
                        else (360f - startAngle) + endAngle

            // useCenter draws a full pie wedge. The inner disc drawn later hides its middle.
            drawArc(
                color = Color(activity.category.colorHex).copy(alpha = 0.3f),
                startAngle = startAngle - 90f, // Compose arc starts at 3-o'clock
                sweepAngle = sweep,
                useCenter = true,
                topLeft = arcRect,
                size = arcSize
            )
        }

        // === TIME MARKERS ===
        // Thin lines at activity boundaries
        for (activity in activities) {
            val sAngle = timeToAngle24(activity.startHour, activity.startMinute)
            val eAngle = timeToAngle24(activity.endHour, activity.endMinute)
            for (angle in listOf(sAngle, eAngle)) {
                val rad = Math.toRadians((angle - 90f).toDouble())
                // Matches innerRadius below, so the markers span only the visible ring.
                val innerR = radius * 0.55f
                drawLine(
                    color = Color(0xFF333333),
                    start = Offset(cx + cos(rad).toFloat() * innerR, cy + sin(rad).toFloat() * innerR),
                    end = Offset(cx + cos(rad).toFloat() * radius, cy + sin(rad).toFloat() * radius),
                    strokeWidth = 1.5f
                )
            }
        }

        // === INNER DISC (white center) ===
        val innerRadius = radius * 0.55f
        // Must come after the arcs and markers so it covers their inner parts. Moving it earlier
        // would leave full pie slices visible.
        drawCircle(
            color = Color.White,
            radius = innerRadius,
            center = Offset(cx, cy)
        )

        // === HOUR NUMBERS ===
        // Show 0, 3, 6, 9, 12, 15, 18, 21 as primary numbers
        val primaryHours = listOf(0, 3, 6, 9, 12, 15, 18, 21)
        for (h in primaryHours) {
            // Example: h = 6 gives 90°, which becomes 0° after the shift, so the label sits at the
            // right-hand side.
            val angle = timeToAngle24(h, 0) - 90f
            val rad = Math.toRadians(angle.toDouble())
            val numR = radius * 0.75f
            val tx = cx + cos(rad).toFloat() * numR
            val ty = cy + sin(rad).toFloat() * numR

            // Locale.ROOT keeps ASCII digits whatever the device locale, and %02d pads the hour,
            // so 3 becomes "03".
            val label = String.format(Locale.ROOT, "%02d", h)
            val measured = textMeasurer.measure(
                label,
                style = TextStyle(
                    color = Color(0xFF555555),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold
                )
            )
            // Subtracting half the measured width and height centers the label on its point rather
            // than anchoring it by its top-left corner.
            drawText(
                measured,
                topLeft = Offset(tx - measured.size.width / 2, ty - measured.size.height / 2)
            )
        }

        // === HOUR TICK MARKS ===
        for (h in 0..23) {
            // 15° per hour equals timeToAngle24(h, 0), since 360 / 24 = 15.
            val angle = h * 15f - 90f
            val rad = Math.toRadians(angle.toDouble())
            val tickInner = radius * 0.9f
            val tickOuter = radius
            drawLine(
                color = Color(0xFFBBBBBB),
                start = Offset(cx + cos(rad).toFloat() * tickInner, cy + sin(rad).toFloat() * tickInner),
                end = Offset(cx + cos(rad).toFloat() * tickOuter, cy + sin(rad).toFloat() * tickOuter),
                strokeWidth = 2f
            )
        }

        // === HAND (single needle, ~10% tailing beyond center) ===
        val handAngleDeg = timeToAngle24(currentHour, currentMinute) - 90f
        val handRad = Math.toRadians(handAngleDeg.toDouble())
        // At 0.95 of the radius the hand reaches into the tick band without passing the outer
        // edge.
        val handLength = radius * 0.95f
        val handColor = Color(0xFFE53935)

        // Main hand body
        drawLine(
            color = handColor,
            start = Offset(cx, cy),
            end = Offset(cx + cos(handRad).toFloat() * handLength, cy + sin(handRad).toFloat() * handLength),
            strokeWidth = 6f,
            cap = StrokeCap.Round
        )

        // Arrow head at current time
        val tipX = cx + cos(handRad).toFloat() * handLength
        val tipY = cy + sin(handRad).toFloat() * handLength
        val arrowLen = 40f
        // The two base corners lie 40px from the tip at ±155° from the hand's direction. This
        // forms a triangle whose sides open 25° on either side of the shaft, pointing back toward
        // the center.
        val arrowAngle1 = handRad + Math.toRadians(155.0)
        val arrowAngle2 = handRad - Math.toRadians(155.0)
        val arrowPath = Path().apply {
            moveTo(tipX, tipY)
            lineTo(tipX + cos(arrowAngle1).toFloat() * arrowLen, tipY + sin(arrowAngle1).toFloat() * arrowLen)
            lineTo(tipX + cos(arrowAngle2).toFloat() * arrowLen, tipY + sin(arrowAngle2).toFloat() * arrowLen)
            close()
        }
        drawPath(arrowPath, color = handColor)

        // ~10% tail back past center
        val tailRad = handRad + Math.PI
        val tailLength = radius * 0.1f
        drawLine(
            color = handColor,
            start = Offset(cx, cy),
            end = Offset(cx + cos(tailRad).toFloat() * tailLength, cy + sin(tailRad).toFloat() * tailLength),
            strokeWidth = 6f,
            cap = StrokeCap.Round
        )

        // Center pin
        drawCircle(
            color = handColor,
            radius = 10f,
            center = Offset(cx, cy)
        )
    }
}

/**
 * Inputs are not clamped, so 24:00 yields 360°, which is the same position as midnight. Example:
 * 13:30 is 810 minutes, and 810 / 1440 × 360 = 202.5°.
 */
private fun timeToAngle24(hour: Int, minute: Int): Float {
    val totalMinutes = hour * 60 + minute
    return (totalMinutes / (24f * 60f)) * 360f
}
