/*
 * Runs ChoreRolloverWorker once on a profile saved through TimetableRepository and checks how it
 * handles three chores. A chore due yesterday and never done becomes MISSED. A chore for today
 * last completed on an old date goes back to PENDING with its completedDate cleared. A chore
 * completed today keeps AWAITING_APPROVAL. AndroidKeyStoreStandIn is installed before each test
 * runs.
 */
package com.draneren.smarttimetable.work

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import com.draneren.smarttimetable.data.local.JsonStorage
import com.draneren.smarttimetable.data.model.ChildProfile
import com.draneren.smarttimetable.data.model.Chore
import com.draneren.smarttimetable.data.model.ChoreStatus
import com.draneren.smarttimetable.data.repository.TimetableRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.AndroidKeyStoreStandIn

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ChoreRolloverWorkerTest {
    private val context: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun installKeyStore() = AndroidKeyStoreStandIn.install()

    @Test
    fun yesterdaysUndoneChoreIsMissedAndTodaysChoreComesBackPending() {
        val repository = TimetableRepository(JsonStorage(context))
        val today = repository.currentDayOfWeek()
        // Days wrap at the week's start: when today is 1, yesterday is 7; when today is 4, it is
        // 3.
        val yesterday = if (today == 1) 7 else today - 1
        val undone = Chore(title = "Feed the cat", startHour = 8, startMinute = 0, dayOfWeek = yesterday)
        // Its completedDate lies long in the past, so this chore was done on an earlier day, not
        // today.
        val doneLastWeek = Chore(
            title = "Tidy room", startHour = 9, startMinute = 0, dayOfWeek = today,
            status = ChoreStatus.APPROVED, completedDate = "2020-01-01",
        )
        // The repository's own todayString is used so the completion date matches today exactly.
        val doneToday = Chore(
            title = "Water plants", startHour = 7, startMinute = 0, dayOfWeek = today,
            status = ChoreStatus.AWAITING_APPROVAL, completedDate = repository.todayString(),
        )
        val child = ChildProfile(name = "Ben", age = 7, chores = listOf(undone, doneLastWeek, doneToday))
        repository.saveProfile(child)

        // runBlocking lets the worker's doWork run to completion before any check.
        val result = runBlocking { TestListenableWorkerBuilder<ChoreRolloverWorker>(context).build().doWork() }

        assertEquals(ListenableWorker.Result.success(), result)
        // A fresh repository and JsonStorage read the profile back, so the checks see what the
        // worker saved, not objects still in memory; titles key the map, so each title must be
        // unique.
        val chores = TimetableRepository(JsonStorage(context)).getProfile(child.id)!!.chores.associateBy { it.title }
        assertEquals(ChoreStatus.MISSED, chores.getValue("Feed the cat").status)
        assertEquals(ChoreStatus.PENDING, chores.getValue("Tidy room").status)
        assertEquals(null, chores.getValue("Tidy room").completedDate)
        // Completed today: left for the parent to approve.
        assertEquals(ChoreStatus.AWAITING_APPROVAL, chores.getValue("Water plants").status)
    }
}
