/*
 * Robolectric tests that check each raw reminder sound named in NotificationSounds.options opens
 * and holds data, and that StringResources gives per-Language text or, for an unknown key, the key
 * itself.
 */
package com.draneren.smarttimetable.util

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.draneren.smarttimetable.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ResourcesAndStringsTest {
    private val context: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun reminderSoundsResolveByTheirPinnedIds() {
        // Options with a null rawRes are dropped, so exactly four options must carry a raw
        // resource.
        val sounds = NotificationSounds.options.mapNotNull { it.rawRes }
        assertEquals(4, sounds.size)
        for (res in sounds) {
            // read() gives -1 at end of stream, so a result of zero or more shows each resource
            // holds at least one byte; use closes the stream.
            context.resources.openRawResource(res).use { assertTrue(it.read() >= 0) }
        }
        assertEquals("notif_bell", context.resources.getResourceEntryName(R.raw.notif_bell))
    }

    @Test
    fun stringsComeInTheLanguageThenEnglishThenTheKey() {
        val english = StringResources.get(Language.ENGLISH, "update_available")
        val french = StringResources.get(Language.FRENCH, "update_available")
        assertNotEquals(english, french)
        assertEquals("Mise à jour disponible", french)
        // The Russian table holds every English key.
        assertEquals(StringResources.catalog(Language.ENGLISH).keys, StringResources.catalog(Language.RUSSIAN).keys)
        // A key found in no table comes back unchanged.
        assertEquals("no_such_key", StringResources.get(Language.SPANISH, "no_such_key"))
        // For "sleep", the French category name must equal the French "cat_sleep" string.
        assertEquals(StringResources.get(Language.FRENCH, "cat_sleep"),
            StringResources.getCategoryName(Language.FRENCH, "sleep"))
    }
}
