/*
 * Clash results: one per busy kind, plus INVALID for bad block times, dates or busy lookups.
 */
package com.draneren.smarttimetable.data.schedule

enum class ClashKind { SCHOOL, ACTIVITY, APPOINTMENT, OTHER_TASK, INVALID }
