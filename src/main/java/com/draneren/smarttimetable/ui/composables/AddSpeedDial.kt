/*
 * Draws a round add button that opens a dropdown offering a new task, chore or appointment, and
 * runs the matching callback for the chosen one. A single remembered `expanded` flag drives both
 * the icon's rotation and whether the menu is shown. The button sets it true, and dismissing the
 * menu or picking an item sets it false. The `current` kind is listed first and highlighted. `str`
 * turns string keys into the text shown.
 */
package com.draneren.smarttimetable.ui.composables

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.draneren.smarttimetable.ui.anim.LocalReduceMotion

@Composable
fun AddSpeedDial(
    current: com.draneren.smarttimetable.ui.composables.AddKind,
    str: (String) -> String,
    onNewTask: () -> Unit,
    onNewChore: () -> Unit,
    onNewAppointment: () -> Unit,
    modifier: Modifier = Modifier,
    locked: Boolean = false,
    containerColor: Color = Color(0xFF25D366),
) {
    // `locked` only swaps the fill to grey here and leaves `containerColor` unused while it is
    // set.
    val effectiveColor = if (locked) Color(0xFF9E9E9E) else containerColor
    // Remembered per call site, so the open state survives recomposition but starts closed each
    // time the composable enters the composition.
    var expanded by remember { mutableStateOf(false) }
    val reduce = LocalReduceMotion.current
    // Rotate the + by 45° into an × while open; snap instead of spring when reduced motion is on.
    val rotation by animateFloatAsState(
        targetValue = if (expanded) 45f else 0f,
        animationSpec = if (reduce) snap() else spring(),
        label = "addSpeedDialRotation",
    )
    // Keeps every kind except `current`, in `AddKind.entries` order, so each kind appears exactly
    // once in `order`.
    val otherKinds = AddKind.entries.filter { it != current }
    // With `current` set to CHORE, the menu lists CHORE first, then the other two kinds in their
    // declaration order.
    val order = listOf(current) + otherKinds

    // The outer box holds both the button and the menu so that the dropdown opens anchored to the
    // button's position.
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // A click only ever opens the menu; closing comes from `onDismissRequest` or an item's
        // `onClick`.
        Box(
            modifier = Modifier
                .size(38.dp)
                .clip(CircleShape)
                .background(effectiveColor)
                .clickable { expanded = true },
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                Icons.Default.Add,
                contentDescription = str("common_add"),
                modifier = Modifier.rotate(rotation),
                tint = Color.White,
            )
        }
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
        ) {
            order.forEach { kind ->
                val (emoji, labelKey) = when (kind) {
                    com.draneren.smarttimetable.ui.composables.AddKind.TASK -> "✅" to "tasks_new_task"
                    com.draneren.smarttimetable.ui.composables.AddKind.CHORE -> "🧹" to "chores_new_chore"
                    com.draneren.smarttimetable.ui.composables.AddKind.APPOINTMENT -> "📅" to "appointment_new"
                }
                DropdownMenuItem(
                    text = {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            Text(emoji, fontSize = 16.sp)
                            // The row for `current` is drawn in the primary color and bold, and
                            // every other row uses the normal weight on `onSurface`.
                            Text(
                                str(labelKey),
                                color = if (kind == current)
                                    MaterialTheme.colorScheme.primary
                                else MaterialTheme.colorScheme.onSurface,
                                fontWeight = if (kind == current) FontWeight.Bold else FontWeight.Normal,
                            )
                        }
                    },
                    onClick = {
                        expanded = false
                        when (kind) {
                            // `expanded` is cleared just before this dispatch, so the menu closes
                            // and the icon turns back to + whichever callback runs.
                            com.draneren.smarttimetable.ui.composables.AddKind.TASK -> onNewTask()
                            com.draneren.smarttimetable.ui.composables.AddKind.CHORE -> onNewChore()
                            com.draneren.smarttimetable.ui.composables.AddKind.APPOINTMENT -> onNewAppointment()
                        }
                    },
                )
            }
        }
    }
}
