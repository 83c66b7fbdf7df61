package com.draneren.smarttimetable.data.repository

import com.draneren.smarttimetable.data.model.Activity

/** Orders activities by start time in minutes since midnight. */
class ActivitiesForDayComparator<T> : java.util.Comparator<T> { override fun compare(a: T, b: T): Int = kotlin.comparisons.compareValues((a as Activity).startHour * 60 + a.startMinute, (b as Activity).startHour * 60 + b.startMinute) }
