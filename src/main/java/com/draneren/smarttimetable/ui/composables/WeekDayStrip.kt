/*
 * Renders a row of equal-width day cells from a list of WeekDayCell values, where each cell's
 * position in the list sets its day number. The caller owns the selection: the strip only compares
 * positions with selectedDay and todayDay and reports taps through onSelectDay, so the highlight
 * moves only when the caller passes a new selectedDay. Each cell picks its background, border and
 * text colours from its selected and today flags, and shows a count line and dot slot only when it
 * supplies a count.
 */
package com.draneren.smarttimetable.ui.composables

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.draneren.smarttimetable.ui.anim.bounceClick

/**
 * Horizontally weighted strip of days showing day label, lecture count,
 * and an optional colour dot. The selected day uses inverted surface;
 * today gets a primary-coloured outline ring.
 */
@Composable
fun WeekDayStrip(
    days: List<WeekDayCell>,
    selectedDay: Int,
    todayDay: Int?,
    onSelectDay: (dayOfWeek: Int) -> Unit,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Days are numbered by position, so the first entry is day 1; a list of a different length
        // or order changes which cell matches selectedDay and todayDay.
        days.forEachIndexed { index, cell ->
            val dayNumber = index + 1  // list position → 1-based day number
            val isSelected = dayNumber == selectedDay
            // A null todayDay means no cell is marked as today.
            val isToday = todayDay != null && dayNumber == todayDay

            val shape = RoundedCornerShape(10.dp)
            // weight(1f) splits the row width evenly among the cells, after the 4dp gaps between
            // them.
            val baseModifier = Modifier
                .weight(1f)
                .let { mod ->
                    if (isSelected) {
                        mod
                            .shadow(elevation = 6.dp, shape = shape)
                            .clip(shape)
                            .background(MaterialTheme.colorScheme.inverseSurface)
                    } else {
                        mod
                            .clip(shape)
                            .background(MaterialTheme.colorScheme.surface)
                    }
                }
                .let { mod ->
                    when {
                        // The today ring takes priority over the selected state, so a cell that is
                        // both selected and today still gets the primary border; only a selected
                        // cell that is not today has no border.
                        isToday -> mod.border(1.5.dp, MaterialTheme.colorScheme.primary, shape)
                        !isSelected -> mod.border(
                            1.dp,
                            MaterialTheme.colorScheme.outline.copy(alpha = 0.35f),
                            shape
                        )
                        else -> mod
                    }
                }

            // Selected wins over today for the text colour because the label then sits on the
            // inverse surface.
            val labelColor = when {
                isSelected -> MaterialTheme.colorScheme.inverseOnSurface
                isToday -> MaterialTheme.colorScheme.primary
                else -> MaterialTheme.colorScheme.onSurfaceVariant
            }

            // Keying the remembered lambda on onSelectDay and dayNumber reuses the same click
            // handler across recompositions unless either value changes.
            val onClick = remember(onSelectDay, dayNumber) { { onSelectDay(dayNumber) } }
            val cellModifier = baseModifier.bounceClick(onClick = onClick)

            Column(
                modifier = cellModifier
                    .padding(vertical = 6.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = cell.label,
                    color = labelColor,
                    fontSize = 12.sp,
                    fontWeight = if (isSelected || isToday) FontWeight.Bold else FontWeight.Medium
                )
                // With a null count, the count line and dot slot are both skipped, so that cell is
                // shorter than cells with a count. A count of 0 shows a dash at 45% alpha, and a
                // count of 3 shows "3" in semi-bold.
                cell.count?.let { count ->
                    val countText = if (count == 0) "–" else count.toString()
                    val countColor = if (count > 0) labelColor else labelColor.copy(alpha = 0.45f)
                    Text(
                        text = countText,
                        color = countColor,
                        fontSize = 11.sp,
                        fontWeight = if (count > 0) FontWeight.SemiBold else FontWeight.Normal
                    )
                    // Optional colour dot in a fixed-height slot
                    Box(
                        modifier = Modifier.height(7.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        // The surrounding 7dp Box keeps its height even when dotColor is null, so
                        // cells with and without a dot stay aligned.
                        cell.dotColor?.let { dot ->
                            Spacer(
                                modifier = Modifier
                                    .size(5.dp)
                                    .clip(CircleShape)
                                    .background(dot)
                            )
                        }
                    }
                }
            }
        }
    }
}
