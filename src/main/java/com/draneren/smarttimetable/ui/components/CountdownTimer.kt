/*
 * Shows a card with the hours, minutes and seconds left until an activity's end time, recomputed
 * from the wall clock about once a second. A coroutine keyed on the activity id writes
 * remainingSeconds, and each write recomposes the card. The card splits that value into three
 * zero-padded TimeUnit columns.
 */
package com.draneren.smarttimetable.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.draneren.smarttimetable.data.model.Activity

import java.util.Calendar
import java.util.Locale

import kotlinx.coroutines.delay

@Composable
fun CountdownTimer(
    activity: Activity,
    modifier: Modifier = Modifier
) {
    // Starts at 0, so the first frame shows 00 : 00 : 00 until the loop's first pass writes a real
    // value.
    var remainingSeconds by remember { mutableIntStateOf(0) }
    // The loop only restarts when the id changes, so it reads the activity through this holder to
    // pick up the latest start and end times passed in.
    val currentActivity by rememberUpdatedState(activity)

    // A different id cancels the running loop and starts a new one. The loop also stops when the
    // card leaves composition.
    LaunchedEffect(activity.id) {
        while (true) {
            val cal = Calendar.getInstance()
            // Seconds since local midnight. Start and end times are whole minutes, so the
            // countdown reaches the end time at second zero of that minute.
            val currentSecondOfDay = (cal.get(Calendar.HOUR_OF_DAY) * 3600) +
                    (cal.get(Calendar.MINUTE) * 60) +
                    cal.get(Calendar.SECOND)
            val endSecondOfDay = (currentActivity.endHour * 3600) + (currentActivity.endMinute * 60)
            val startSecondOfDay = (currentActivity.startHour * 3600) + (currentActivity.startMinute * 60)
            val isOvernight = endSecondOfDay < startSecondOfDay

            // Example: start 22:00 (79200), end 01:30 (5400), now 23:00 (82800). The end is not
            // after now and the activity runs overnight, so 86400 - 82800 + 5400 = 9000. A
            // same-day activity that has already ended shows 0.
            remainingSeconds = when {
                endSecondOfDay > currentSecondOfDay -> {
                    endSecondOfDay - currentSecondOfDay
                }
                // Activity ends after midnight: count through to the next day
                isOvernight -> {
                    (24 * 3600) - currentSecondOfDay + endSecondOfDay
                }
                else -> 0
            }
            // Suspending here sets the tick rate and gives the loop a point where it can be
            // cancelled.
            delay(1000)
        }
    }

    // Example: 9000 splits into 2 hours, 30 minutes and 0 seconds.
    val hours = remainingSeconds / 3600
    val minutes = (remainingSeconds % 3600) / 60
    val seconds = remainingSeconds % 60

    // The background is the category colour at 10% alpha, and the title uses the same colour at
    // full strength.
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(
            containerColor = Color(activity.category.colorHex).copy(alpha = 0.1f)
        )
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = activity.title,
                    color = Color(activity.category.colorHex),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold
                )
                Text(
                    text = "  ·  Time Remaining",
                    color = Color.Gray,
                    fontSize = 11.sp
                )
            }

            Spacer(modifier = Modifier.height(2.dp))

            Row(
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                TimeUnit(value = hours, label = "h")
                Text(" : ", color = Color(0xFF333333), fontSize = 26.sp, fontWeight = FontWeight.Bold)
                TimeUnit(value = minutes, label = "m")
                Text(" : ", color = Color(0xFF333333), fontSize = 26.sp, fontWeight = FontWeight.Bold)
                TimeUnit(value = seconds, label = "s")
            }
        }
    }
}

@Composable
private fun TimeUnit(value: Int, label: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // %02d pads to two digits, so 5 shows as 05. Locale.ROOT keeps the digits the same
        // whatever the device locale.
        Text(
            text = String.format(Locale.ROOT, "%02d", value),
            color = Color(0xFF333333),
            fontSize = 30.sp,
            fontWeight = FontWeight.Bold
        )
        Text(text = label, color = Color.Gray, fontSize = 10.sp)
    }
}
