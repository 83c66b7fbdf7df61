/*
 * Kinds of busy interval; BlockClashDetector checks them in the priority order it lists.
 */
package com.draneren.smarttimetable.data.schedule

enum class BusyKind { SCHOOL, ACTIVITY, APPOINTMENT, OTHER_TASK }
