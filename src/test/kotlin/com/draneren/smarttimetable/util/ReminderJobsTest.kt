package com.draneren.smarttimetable.util

import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import com.draneren.smarttimetable.data.local.JsonStorage
import com.draneren.smarttimetable.data.local.PreferencesStore
import com.draneren.smarttimetable.data.model.Activity
import com.draneren.smarttimetable.data.model.Category
import com.draneren.smarttimetable.data.model.ChildProfile
import com.draneren.smarttimetable.data.model.Chore
import com.draneren.smarttimetable.data.model.Task
import com.draneren.smarttimetable.data.repository.TimetableRepository
import com.draneren.smarttimetable.security.SecurePreferences
import com.draneren.smarttimetable.work.TaskReminderWorker
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.AndroidKeyStoreStandIn
import java.util.Calendar
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ReminderJobsTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    private val defaultZone: TimeZone = TimeZone.getDefault()

    @Before
    fun signIn() {
        AndroidKeyStoreStandIn.install()
        SecurePreferences(context).apply {
            saveToken("token")
            saveUserId("user-1")
        }
    }

    @After
    fun restoreZone() = TimeZone.setDefault(defaultZone)

    @Test
    fun rearmArmsTheAlarmsOfAProfile() {
        val piano = Activity(
            title = "Piano", category = Category.OTHER, dayOfWeek = 3,
            startHour = 17, startMinute = 0, endHour = 18, endMinute = 0, reminderEnabled = true,
        )
        val chore = Chore(title = "Dishes", startHour = 19, startMinute = 0, dayOfWeek = 5, reminderEnabled = true)
        val silent = piano.copy(id = "silent", title = "Silent", reminderEnabled = false)
        TimetableRepository(JsonStorage(context))
            .saveProfile(ChildProfile(name = "Cy", age = 10, activities = listOf(piano, silent), chores = listOf(chore)))

        ReminderLifecycle.rearm(context)

        val alarms = shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms
        assertEquals(2, alarms.size)
        assertTrue(alarms.all { it.triggerAtTime > System.currentTimeMillis() })
    }

    @Test
    fun theMorningPassNotifiesATaskDueTodayOnce() {
        // A zone where it is now 10:00, so the pass is the morning one.
        val utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY)
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 10 - utcHour)))
        PreferencesStore.getInstance(context).setLanguage(Language.ENGLISH)
        val repository = TimetableRepository(JsonStorage(context))
        val today = repository.todayString()
        repository.saveProfile(
            ChildProfile(
                name = "Dee", age = 11,
                tasks = listOf(
                    Task(title = "Essay", dueDate = today),
                    Task(title = "Poster", dueDate = today, isCompleted = true),
                    Task(title = "Quiz", dueDate = "2999-01-01"),
                ),
            )
        )
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))

        val worker = TestListenableWorkerBuilder<TaskReminderWorker>(context).build()
        assertEquals(ListenableWorker.Result.success(), runBlocking { worker.doWork() })

        val posted = notifications.allNotifications.single()
        assertEquals("📋 Due today", shadowOf(posted).contentTitle)
        assertEquals("Dee: Essay", shadowOf(posted).contentText)

        // The ledger keeps a second pass from notifying again.
        context.getSystemService(NotificationManager::class.java)!!.cancelAll()
        runBlocking { TestListenableWorkerBuilder<TaskReminderWorker>(context).build().doWork() }
        assertEquals(0, notifications.allNotifications.size)
    }
}
