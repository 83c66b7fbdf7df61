/*
 * Saves one profile, writes a full backup through BackupUtil to a content URI, empties storage and
 * restores from the same URI. It then checks that the id, name and activities come back.
 * Robolectric's content resolver shadow serves the URI from a real file in the cache directory.
 * BackupUtil's return values are checked as counts: 1 for the one profile written or restored, and
 * -1 when there is nothing to back up.
 */
package com.draneren.smarttimetable.util

import android.app.Application
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.draneren.smarttimetable.data.local.JsonStorage
import com.draneren.smarttimetable.data.model.Activity
import com.draneren.smarttimetable.data.model.Category
import com.draneren.smarttimetable.data.model.ChildProfile
import com.draneren.smarttimetable.data.repository.TimetableRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.AndroidKeyStoreStandIn
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BackupRestoreTest {
    private val context: Application = ApplicationProvider.getApplicationContext()

    /**
     * Installed before each test, ahead of any storage the test touches.
     */
    @Before
    fun installKeyStore() = AndroidKeyStoreStandIn.install()

    @Test
    fun aBackupFileRestoresItsProfilesIntoAnEmptiedApp() {
        val reading = Activity(
            title = "Reading", category = Category.STUDY, dayOfWeek = 1,
            startHour = 19, startMinute = 0, endHour = 19, endMinute = 30,
        )
        val child = ChildProfile(name = "Eve", age = 8, activities = listOf(reading))
        TimetableRepository(JsonStorage(context)).saveProfile(child)
        // The document the user picks through the system file picker, kept in a real file.
        val backupFile = File(context.cacheDir, "backup.json")
        val document = Uri.parse("content://com.android.externalstorage.documents/document/backup.json")
        shadowOf(context.contentResolver).apply {
            // Each supplier opens a new stream on every call, so the write and the later read both
            // reach backupFile.
            registerOutputStreamSupplier(document) { FileOutputStream(backupFile) }
            registerInputStreamSupplier(document) { FileInputStream(backupFile) }
        }

        assertEquals(1, BackupUtil(context).writeFullBackupToUri(document))
        assertTrue(backupFile.readText().contains("\"Eve\""))
        JsonStorage(context).saveProfiles(emptyList())
        assertEquals(emptyList<ChildProfile>(), TimetableRepository(JsonStorage(context)).getAllProfiles())

        assertEquals(1, BackupUtil(context).restoreFromUri(document))
        val restored = TimetableRepository(JsonStorage(context)).getAllProfiles().single()
        // The restored profile keeps its saved id rather than receiving a new one.
        assertEquals(child.id, restored.id)
        assertEquals("Eve", restored.name)
        assertEquals(listOf("Reading"), restored.activities.map { it.title })

        // An empty app has nothing to back up.
        JsonStorage(context).saveProfiles(emptyList())
        // The result is -1 even though backupFile still holds the earlier backup.
        assertEquals(-1, BackupUtil(context).writeFullBackupToUri(document))
    }
}
