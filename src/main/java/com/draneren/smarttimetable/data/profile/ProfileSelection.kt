package com.draneren.smarttimetable.data.profile

import com.draneren.smarttimetable.data.model.ChildProfile

/**
 * Pure selection logic for the active child profile.
 *
 * The persisted active-profile id must always resolve to an id that is *actually* among the
 * caller's currently-visible profiles (non-deleted, non-blank id), otherwise every
 * profile-scoped query keyed on it returns zero rows. A stale or missing id resolves to the
 * first visible profile; with no visible profiles the result is an empty string.
 */
object ProfileSelection {
    fun resolve(persisted: String, profiles: List<ChildProfile>): String {
        // Soft-deleted rows and blank ids are dropped first, so a persisted id pointing at either
        // is treated as stale.
        val alive = profiles.filter { it.deletedAt == null && it.id.isNotBlank() }
        return when {
            alive.isEmpty() -> ""
            // A persisted id that is still visible wins, even if it is not the first in list
            // order.
            alive.any { it.id == persisted } -> persisted
            else -> alive.first().id
        }
    }
}
