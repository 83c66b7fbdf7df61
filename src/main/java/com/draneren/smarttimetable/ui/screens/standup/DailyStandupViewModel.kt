/*
 * Loads one child profile by id from a repository over JSON storage and exposes it to observers as
 * a read-only state flow.
 */
package com.draneren.smarttimetable.ui.screens.standup

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.draneren.smarttimetable.data.local.JsonStorage
import com.draneren.smarttimetable.data.model.ChildProfile
import com.draneren.smarttimetable.data.repository.TimetableRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class DailyStandupViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = TimetableRepository(JsonStorage(application))
    /**
     * Stays null until loadProfile runs; each call replaces the value, so collectors see only the
     * latest lookup.
     */
    private val _profile = MutableStateFlow<ChildProfile?>(null)
    val profile: StateFlow<ChildProfile?> = _profile

    fun loadProfile(profileId: String) {
        _profile.value = repository.getProfile(profileId)
    }
}
