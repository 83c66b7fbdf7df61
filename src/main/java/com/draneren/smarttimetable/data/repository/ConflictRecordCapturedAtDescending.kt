package com.draneren.smarttimetable.data.repository

import com.draneren.smarttimetable.data.model.ConflictRecord

/** Orders conflict records newest first by capture time. */
class ConflictRecordCapturedAtDescending<T> : java.util.Comparator<T> { override fun compare(a: T, b: T): Int = kotlin.comparisons.compareValues((b as ConflictRecord).capturedAt, (a as ConflictRecord).capturedAt) }
