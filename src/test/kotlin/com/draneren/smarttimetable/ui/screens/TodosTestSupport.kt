package com.draneren.smarttimetable.ui.screens

import android.app.Application
import android.content.ComponentName
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.draneren.smarttimetable.GateTestSupport
import com.draneren.smarttimetable.data.local.JsonStorage
import com.draneren.smarttimetable.data.local.PreferencesStore
import com.draneren.smarttimetable.data.model.ChildProfile
import com.draneren.smarttimetable.data.repository.TimetableRepository
import com.draneren.smarttimetable.util.StringResources
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/** Shared set-up of the to-do screens' tests: a stored profile and the parent lock's state. */
internal object TodosTestSupport {
    val app: Application get() = ApplicationProvider.getApplicationContext()

    /**
     * Singletons dropped as in a new process (the encrypted stores' cache would keep the last
     * test's application), the AndroidKeyStore stand-in installed, and ComponentActivity
     * registered: createComposeRule launches it, and the app's manifest does not declare it.
     */
    fun composeHostRule() = object : ExternalResource() {
        override fun before() {
            GateTestSupport.freshProcess()
            // The default view-model factory is a static singleton holding the first test's
            // application (and so its files): screens' viewModel() would read another store.
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
                .apply { isAccessible = true }.set(null, null)
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }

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
        PreferencesStore::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        app.getSharedPreferences("smart_timetable_prefs", Context.MODE_PRIVATE).edit().putBoolean("pin_present", false).commit()
        val prefs = PreferencesStore.getInstance(app)
        if (!unlocked) prefs.lockEdit()
    }

    /** [key]'s text in the language the screens read from the preferences. */
    fun str(key: String): String = StringResources.get(PreferencesStore.getInstance(app).language.value, key)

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
        return if (d == Calendar.SUNDAY) 7 else d - 1
    }
}
