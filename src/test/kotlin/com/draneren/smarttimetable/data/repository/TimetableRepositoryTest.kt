package com.draneren.smarttimetable.data.repository

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.draneren.smarttimetable.data.local.JsonStorage
import com.draneren.smarttimetable.data.model.Activity
import com.draneren.smarttimetable.data.model.Category
import com.draneren.smarttimetable.data.model.ChildProfile
import com.draneren.smarttimetable.data.model.LedgerType
import com.draneren.smarttimetable.data.model.RewardLedgerEntry
import com.draneren.smarttimetable.util.ConflictDetector
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.AndroidKeyStoreStandIn

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TimetableRepositoryTest {
    private val context: Application = ApplicationProvider.getApplicationContext()

    /**
     * Runs before each test, ahead of every JsonStorage that the test bodies create.
     */
    @Before
    fun installKeyStore() = AndroidKeyStoreStandIn.install()

    /**
     * Every activity built here falls on day 2 in the STUDY category, so only the title and times
     * differ between them.
     */
    private fun activity(title: String, startHour: Int, startMinute: Int, endHour: Int, endMinute: Int) =
        Activity(
            title = title, category = Category.STUDY, dayOfWeek = 2,
            startHour = startHour, startMinute = startMinute, endHour = endHour, endMinute = endMinute,
        )

    @Test
    fun anAddedActivityIsReadBackFromTheFileAndAnOverlapIsAConflict() {
        val child = ChildProfile(name = "Ada", age = 9)
        // Each call builds a fresh repository and storage, so only the stored file carries data
        // from one step to the next.
        TimetableRepository(JsonStorage(context)).saveProfile(child)
        TimetableRepository(JsonStorage(context)).addActivity(child.id, activity("Piano", 16, 0, 17, 0))
        // Maths is added after Piano but starts earlier, so the ordered read below shows sorting
        // rather than insertion order.
        TimetableRepository(JsonStorage(context)).addActivity(child.id, activity("Maths", 8, 30, 9, 15))

        // A new repository over a new storage reads the file again, in start-time order.
        val day = TimetableRepository(JsonStorage(context)).getActivitiesForDay(child.id, 2)
        assertEquals(listOf("Maths", "Piano"), day.map { it.title })
        // A day with no activities yields an empty list.
        assertEquals(emptyList<Activity>(), TimetableRepository(JsonStorage(context)).getActivitiesForDay(child.id, 3))

        // The editor checks a new activity against the stored day the same way.
        val conflicts = ConflictDetector().findConflicts(activity("Swim", 16, 30, 17, 30), day)
        // Swim runs 16:30–17:30 and Piano runs 16:00–17:00, so they share 16:30–17:00, which is 30
        // minutes. Maths, at 8:30–9:15, does not meet Swim at all.
        assertEquals(listOf("Piano" to 30), conflicts.map { it.existingActivity.title to it.overlapMinutes })
        // Touching end to start is no conflict.
        assertEquals(0, ConflictDetector().findConflicts(activity("Swim", 17, 0, 18, 0), day).size)
    }

    @Test
    fun aResaveWithDefaultRevisionFieldsKeepsTheStoredRevisions() {
        val storage = JsonStorage(context)
        val entry = RewardLedgerEntry(type = LedgerType.EARNED, description = "Piano", stars = 1, date = "2026-12-14")
        val child = ChildProfile(name = "Ada", age = 9, activities = listOf(activity("Piano", 16, 0, 17, 0)), ledger = listOf(entry), totalStars = 1)
        storage.saveProfile(child)
        val stored = storage.loadProfiles().single { it.id == child.id }
        // The first save gives the new activity a revisionCounter of 1.
        assertEquals(1L, stored.activities.single().revisionCounter)

        // The same content again, with the profile's, the activity's and the entry's revision
        // fields at their defaults, leaves every stored revision as it was.
        storage.saveProfile(child)
        // The whole reloaded profile, including ids and every revision, must equal the copy read
        // after the first save.
        assertEquals(stored, storage.loadProfiles().single { it.id == child.id })
    }
}
