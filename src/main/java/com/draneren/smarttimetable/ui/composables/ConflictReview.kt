package com.draneren.smarttimetable.ui.composables

import com.draneren.smarttimetable.data.model.ConflictRecord
import com.google.gson.JsonObject

/**
 * A conflict record paired with the data needed to review it.
 * @param record      The ConflictRecord under review
 * @param profileName Profile name for display
 * @param current     The current entry, or null if there is none
 */
data class ConflictReview(
    val record:      ConflictRecord,
    val profileName: String,
    val current:     JsonObject?
)
