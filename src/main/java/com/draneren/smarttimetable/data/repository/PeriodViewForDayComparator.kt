package com.draneren.smarttimetable.data.repository

import com.draneren.smarttimetable.data.model.Activity

/** Orders activities by start time in minutes since midnight. */
class PeriodViewForDayComparator : java.util.Comparator<Activity> { override fun compare(a: Activity, b: Activity): Int = kotlin.comparisons.compareValues(a.startHour * 60 + a.startMinute, b.startHour * 60 + b.startMinute) }
