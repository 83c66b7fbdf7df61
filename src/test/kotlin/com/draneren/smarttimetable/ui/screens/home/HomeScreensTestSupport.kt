package com.draneren.smarttimetable.ui.screens.home

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.core.content.FileProvider
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.rules.ActivityScenarioRule
import androidx.test.core.app.ApplicationProvider
import com.draneren.smarttimetable.GateTestSupport
import com.draneren.smarttimetable.data.local.JsonStorage
import com.draneren.smarttimetable.data.local.PreferencesStore
import com.draneren.smarttimetable.data.repository.TimetableRepository
import com.draneren.smarttimetable.util.Language
import org.junit.rules.RuleChain

/**
 * The compose rule behind GateTestSupport's host rule (a fresh process, ComponentActivity
 * registered): the compose rule launches the activity before any @Before method runs.
 */
class HomeScreensRules {
    /**
     * Only the chain is registered as a rule, so this compose rule runs inside the host rule and
     * never on its own.
     */
    val compose: AndroidComposeTestRule<ActivityScenarioRule<ComponentActivity>, ComponentActivity> =
        createAndroidComposeRule<ComponentActivity>()

    /**
     * The host rule wraps the compose rule, so its setup and the cache clearing finish before the
     * activity is launched.
     */
    val chain: RuleChain = RuleChain.outerRule(GateTestSupport.composeHost {
        // FileProvider keeps each authority's roots in a static cache, which would still point
        // at an earlier test's cache directory.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
            .get(null) as MutableMap<*, *>).clear()
    }).around(compose)

    /**
     * A getter, so each use reads the application of the current test rather than one captured at
     * construction.
     */
    val app: Application get() = ApplicationProvider.getApplicationContext()

    /** The store the screens read, in English so the tests can match the English texts. */
    fun prefs(): PreferencesStore =
        PreferencesStore.getInstance(app).also { it.setLanguage(Language.ENGLISH) }

    /** A repository over the same file the screens use. */
    fun repository(): TimetableRepository = TimetableRepository(JsonStorage(app))
}
