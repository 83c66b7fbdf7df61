/*
 * Lists three choices for sync scheduling: schedule, retain or cancel.
 */
package com.draneren.smarttimetable.work

internal enum class SyncScheduleAction {
    SCHEDULE,
    RETAIN,
    CANCEL
}
