/*
 * One weekday's school hours, defaulting to day 1, 7:30 to 13:00.
 */
package com.draneren.smarttimetable.data.model

data class DaySchoolTime(
    val dayOfWeek: Int = 1,
    val startHour: Int = 7,
    val startMinute: Int = 30,
    val endHour: Int = 13,
    val endMinute: Int = 0
)
