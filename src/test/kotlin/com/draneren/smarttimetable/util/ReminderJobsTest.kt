/*
 * Exercises the reminder jobs directly. BootReminderReceiver rearms alarms after boot,
 * ReminderReceiver posts on a sound-specific channel only for the current session, and
 * TaskReminderWorker's morning pass covers due and overdue tasks. Before each test,
 * GateTestSupport.freshProcess resets singletons, and a token and user id in SecurePreferences
 * sign the app in. After each test they are cleared and the default time zone is put back, since
 * tenInTheMorning changes it. Alarms and notifications are read back through Robolectric shadows
 * of AlarmManager and NotificationManager.
 */
package com.draneren.smarttimetable.util

import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import com.draneren.smarttimetable.GateTestSupport
import com.draneren.smarttimetable.R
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
import java.time.LocalDate
import java.util.Calendar
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ReminderJobsTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    /**
     * Captured when the test object is built, before tenInTheMorning can change the default.
     */
    private val defaultZone: TimeZone = TimeZone.getDefault()

    @Before
    fun signIn() {
        // Singletons (the preferences store, the encrypted stores' cache) start over for each test.
        GateTestSupport.freshProcess()
        SecurePreferences(context).apply {
            saveToken("token")
            saveUserId("user-1")
        }
    }

    /** The signed-in session lives in process-wide encrypted prefs: leave none for other tests. */
    @After
    fun signOutAndRestoreZone() {
        SecurePreferences(context).clearAll()
        TimeZone.setDefault(defaultZone)
    }

    @Test
    fun afterABootTheReceiverRearmsTheAlarmsAndDeliversATimerThatRanOut() {
        // Two alarms are expected, for piano and for the chore. The silent copy has reminders off,
        // and reading's timer ended an hour ago (60 × 60,000 ms).
        val piano = Activity(
            title = "Piano", category = Category.OTHER, dayOfWeek = 3,
            startHour = 17, startMinute = 0, endHour = 18, endMinute = 0, reminderEnabled = true,
        )
        val chore = Chore(title = "Dishes", startHour = 19, startMinute = 0, dayOfWeek = 5, reminderEnabled = true)
        // copy keeps Piano's day and times under a new id, so only reminderEnabled separates it
        // from piano.
        val silent = piano.copy(id = "silent", title = "Silent", reminderEnabled = false)
        val reading = Task(title = "Reading", timerEndAt = System.currentTimeMillis() - 60 * 60_000L)
        TimetableRepository(JsonStorage(context)).saveProfile(
            ChildProfile(name = "Cy", age = 10, activities = listOf(piano, silent), chores = listOf(chore), tasks = listOf(reading))
        )
        val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))

        // Other broadcasts are ignored.
        BootReminderReceiver().onReceive(context, Intent(Intent.ACTION_TIMEZONE_CHANGED))
        assertEquals(0, alarms.scheduledAlarms.size)

        BootReminderReceiver().onReceive(context, Intent(Intent.ACTION_BOOT_COMPLETED))
        // Idling the main looper lets any work the receiver posted there run before the counts are
        // read.
        shadowOf(Looper.getMainLooper()).idle()

        // The two alarms are for piano and the chore: the silent activity gets none, and the ended
        // timer is posted as a notification instead.
        assertEquals(2, alarms.scheduledAlarms.size)
        assertTrue(alarms.scheduledAlarms.all { it.triggerAtTime > System.currentTimeMillis() })
        // The timer that ended while the phone was off reaches ReminderReceiver at once.
        val timesUp = StringResources.get(PreferencesStore.getInstance(context).getLanguage(), "notif_task_time_up")
        assertEquals("\u23F1 $timesUp", shadowOf(notifications.allNotifications.single()).contentTitle)
    }

    @Test
    fun reminderIsPostedOnTheChosenSoundsChannelOnlyForTheCurrentSession() {
        PreferencesStore.getInstance(context).setReminderSoundId("bell")
        val manager = context.getSystemService(NotificationManager::class.java)!!
        val reminder = Intent(context, ReminderReceiver::class.java)
            .putExtra("title", "⏰ Piano")
            .putExtra("message", "Starting at 17:00")

        // One scheduled in an earlier session is dropped.
        ReminderReceiver().onReceive(context, Intent(reminder).putExtra(ReminderSession.EXTRA_SESSION, "ended"))
        assertEquals(0, shadowOf(manager).allNotifications.size)

        // ReminderSession(context).current() supplies the session id the receiver accepts.
        ReminderReceiver().onReceive(context, reminder.putExtra(ReminderSession.EXTRA_SESSION, ReminderSession(context).current()))

        val posted = shadowOf(manager).allNotifications.single()
        assertEquals("⏰ Piano", shadowOf(posted).contentTitle)
        // The channel id ends with the chosen sound id, and that channel carries the bell's sound
        // URI.
        assertEquals("smart_timetable_reminders_bell", posted.channelId)
        assertEquals(NotificationSounds.soundUri(context, R.raw.notif_bell), manager.getNotificationChannel(posted.channelId)!!.sound)
    }

    /** A zone where it is now 10:00, so the pass is the morning one. */
    private fun tenInTheMorning() {
        // The offset is 10 minus the UTC hour. For example, UTC hour 7 gives GMT+03:00 and UTC
        // hour 14 gives GMT-04:00; %+03d prints a sign and two digits. Minutes are left as they
        // are, so local time is 10 and the current minute.
        val utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY)
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 10 - utcHour)))
        // English, so the notification texts match the literals asserted below.
        PreferencesStore.getInstance(context).setLanguage(Language.ENGLISH)
    }

    @Test
    fun theMorningPassNotifiesATaskDueTodayOnce() {
        tenInTheMorning()
        val repository = TimetableRepository(JsonStorage(context))
        // Today in the zone just set, as the repository formats it.
        val today = repository.todayString()
        // Only Essay should be notified: Poster is completed and Quiz is due far ahead.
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

        // single fails unless exactly one notification was posted.
        val posted = notifications.allNotifications.single()
        assertEquals("📋 Due today", shadowOf(posted).contentTitle)
        assertEquals("Dee: Essay", shadowOf(posted).contentText)

        // The ledger keeps a second pass from notifying again.
        context.getSystemService(NotificationManager::class.java)!!.cancelAll()
        runBlocking { TestListenableWorkerBuilder<TaskReminderWorker>(context).build().doWork() }
        assertEquals(0, notifications.allNotifications.size)
    }

    @Test
    fun aTaskOverdueForOverAMonthIsNotifiedOnlyOnce() {
        tenInTheMorning()
        val repository = TimetableRepository(JsonStorage(context))
        // 40 days before today, parsed from and printed in the repository's date format.
        val longAgo = LocalDate.parse(repository.todayString()).minusDays(40).toString()
        repository.saveProfile(ChildProfile(name = "Dee", age = 11, tasks = listOf(Task(title = "Map", dueDate = longAgo))))
        val manager = context.getSystemService(NotificationManager::class.java)!!

        runBlocking { TestListenableWorkerBuilder<TaskReminderWorker>(context).build().doWork() }
        // A task overdue by 40 days is still notified on the first pass.
        assertEquals("Dee: Map", shadowOf(shadowOf(manager).allNotifications.single()).contentText)
        manager.cancelAll()
        runBlocking { TestListenableWorkerBuilder<TaskReminderWorker>(context).build().doWork() }
        assertEquals(0, shadowOf(manager).allNotifications.size)
    }
}
