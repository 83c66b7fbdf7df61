package com.draneren.smarttimetable.notifications

import com.draneren.smarttimetable.MainActivity
import com.draneren.smarttimetable.rearmReminders

/**
 * Reminder scheduling that MainActivity runs while the security gate is open.
 */
object NotificationHelper {

    /**
     * Re-arms the reminder alarms of the current session and schedules the task reminder
     * passes (see [rearmReminders]). Blocking; MainActivity calls it on the IO dispatcher.
     */
    fun rescheduleOnline(activity: MainActivity) = activity.rearmReminders()
}
