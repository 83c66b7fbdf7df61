package com.draneren.smarttimetable

import com.draneren.smarttimetable.util.ReminderLifecycle
import com.draneren.smarttimetable.work.TaskReminderWorker

/** Re-arms the reminder alarms and schedules the task reminder worker. */
internal fun MainActivity.rearmReminders() {
    // Alarms are re-armed first, then the worker is scheduled, both with the application context.
    ReminderLifecycle.rearm(applicationContext)
    TaskReminderWorker.schedule(applicationContext)
}
