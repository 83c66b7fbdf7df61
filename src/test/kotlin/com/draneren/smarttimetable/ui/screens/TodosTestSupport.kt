package com.draneren.smarttimetable.ui.screens

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.draneren.smarttimetable.data.local.JsonStorage
import com.draneren.smarttimetable.data.local.PreferencesStore
import com.draneren.smarttimetable.data.model.ChildProfile
import com.draneren.smarttimetable.data.repository.TimetableRepository
import com.draneren.smarttimetable.util.StringResources
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/** Shared set-up of the to-do screens' tests: a stored profile and the parent lock's state. */
internal object TodosTestSupport {
    val app: Application get() = ApplicationProvider.getApplicationContext()

    fun repository() = TimetableRepository(JsonStorage(app))

    fun saveProfile(profile: ChildProfile): ChildProfile {
        repository().saveProfile(profile)
        return profile
    }

    /**
     * A fresh PreferencesStore for this test's application (the singleton outlives a test),
     * seeded with no parent PIN, so editing starts unlocked; [unlocked] false locks the session.
     */
    fun setEditing(unlocked: Boolean) {
        // Clearing the private INSTANCE field makes the getInstance call below build a new store
        // on this test's application instead of returning one bound to an earlier test's.
        PreferencesStore::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        // commit writes synchronously, so the store created next reads the flag already set to
        // false.
        app.getSharedPreferences("smart_timetable_prefs", Context.MODE_PRIVATE).edit().putBoolean("pin_present", false).commit()
        val prefs = PreferencesStore.getInstance(app)
        if (!unlocked) prefs.lockEdit()
    }

    /** [key]'s text in the language the screens read from the preferences. */
    fun str(key: String): String = StringResources.get(PreferencesStore.getInstance(app).language.value, key)

    /**
     * The date [offset] days from today as yyyy-MM-dd. Adding to DAY_OF_YEAR rolls over month and
     * year ends. Locale.US keeps the digits Latin whatever the default locale is.
     */
    fun isoDay(offset: Int): String {
        val cal = Calendar.getInstance()
        cal.add(Calendar.DAY_OF_YEAR, offset)
        return SimpleDateFormat("yyyy-MM-dd", Locale.US).format(cal.time)
    }

    /** Monday = 1 … Sunday = 7, [offset] days from today. */
    fun dayOfWeek(offset: Int): Int {
        val cal = Calendar.getInstance()
        cal.add(Calendar.DAY_OF_YEAR, offset)
        val d = cal.get(Calendar.DAY_OF_WEEK)
        // Calendar numbers Sunday 1 and Monday 2, so Monday 2 becomes 1, Saturday 7 becomes 6, and
        // Sunday 1 becomes 7.
        return if (d == Calendar.SUNDAY) 7 else d - 1
    }
}
