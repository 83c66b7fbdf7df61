package com.draneren.smarttimetable.data.repository

import com.draneren.smarttimetable.data.model.ConflictRecord

/** Orders conflict records newest first by capture time. */
class ConflictRecordCapturedAtDescending : java.util.Comparator<ConflictRecord> { override fun compare(a: ConflictRecord, b: ConflictRecord): Int = kotlin.comparisons.compareValues(b.capturedAt, a.capturedAt) }
