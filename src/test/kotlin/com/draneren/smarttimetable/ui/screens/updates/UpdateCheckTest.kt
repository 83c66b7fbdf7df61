/*
 * Runs the update flow end to end against a StandInServer of its own. A release is published with
 * a real APK and its SHA-256 checksum. UpdateCheckScreen then asks the server, offers the release,
 * downloads and verifies the file, and hands it to the installer. setUp makes the network count as
 * validated and allows package installs before any screen is composed. apk builds the bytes with
 * aapt and publish registers them, so the two must agree on package name and version code 51600.
 * Every wait polls with waitForIdle for up to 20 seconds.
 */
package com.draneren.smarttimetable.ui.screens.updates

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.test.core.app.ApplicationProvider
import com.draneren.smarttimetable.GateTestSupport
import com.draneren.smarttimetable.data.network.RetrofitClient
import com.draneren.smarttimetable.ui.viewmodel.UpdateCheckViewModel
import com.draneren.smarttimetable.util.Language
import com.draneren.smarttimetable.util.StringResources
import java.io.File
import java.nio.file.Files
import java.security.MessageDigest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.StandInServer

/**
 * The update job against the stand-in's releases, through UpdateCheckScreen and its view model as
 * MainActivity composes them: the offer, the download from the stand-in, its verification and the
 * hand-off to the system installer.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UpdateCheckTest {
    /**
     * The server starts at construction. JUnit builds a new test object for each test, so each
     * test gets a fresh server, which tearDown stops again.
     */
    private val server = StandInServer().start()

    @get:Rule(order = 0) val host = GateTestSupport.composeHost { app ->
        server.pointAppHere()
        RetrofitClient.reinitialize(app, server.baseUrl)
    }
    @get:Rule(order = 1) val compose = createComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        // A validated network, so the view model counts itself online.
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
    }

    @After
    fun tearDown() = server.stop()

    private fun str(key: String) = StringResources.get(Language.ENGLISH, key)

    /**
     * Calling waitForIdle inside the poll lets recomposition settle before the node tree is read.
     */
    private fun await(text: String) = compose.waitUntil(20_000) {
        compose.waitForIdle()
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    /** An APK of [packageName] at [versionCode], made with the build's aapt. */
    private fun apk(packageName: String, versionCode: Int): ByteArray {
        val dir = Files.createTempDirectory("release").toFile()
        // hasCode="false" lets the package carry no dex, and versionName matches the release's
        // 5.7.0.
        File(dir, "AndroidManifest.xml").writeText(
            """<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="$packageName"
              |    android:versionCode="$versionCode" android:versionName="5.7.0"><application android:hasCode="false"/></manifest>""".trimMargin()
        )
        // -f overwrites, -M names the manifest, -I links against the framework resources and -F
        // writes release.apk into dir. aapt must be on the PATH.
        val process = ProcessBuilder(
            "aapt", "package", "-f", "-M", "AndroidManifest.xml",
            "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", "release.apk"
        ).directory(dir).redirectErrorStream(true).start()
        // The merged output is read before waitFor so the pipe cannot fill and stall the process;
        // it serves as the assertion message on a non-zero exit.
        val output = process.inputStream.bufferedReader().readText()
        assertEquals(output, 0, process.waitFor())
        // The bytes are read before the temporary directory is removed.
        return File(dir, "release.apk").readBytes().also { dir.deleteRecursively() }
    }

    /**
     * The checksum defaults to the file's real SHA-256, so a download matches it unless another
     * value is passed.
     */
    private fun publish(file: ByteArray, checksum: String = sha256(file)) = server.addRelease(
        StandInServer.Release(51600, "5.7.0", "Weekly planner prints", "2026-12-10", file, checksum)
    )

    /**
     * Lowercase hex with two digits per byte, which gives 64 characters for a SHA-256 digest.
     */
    private fun sha256(bytes: ByteArray) =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    @Test
    fun aNewerReleaseIsDownloadedFromTheServerVerifiedAndHandedToTheInstaller() {
        // The APK has the app's own package, at the release's version code.
        publish(apk(app.packageName, 51600))
        compose.setContent { UpdateCheckScreen() }

        await(str("update_available"))
        compose.onNodeWithText("Weekly planner prints").assertExists()
        compose.onNodeWithText("${str("update_version")}: 5.7.0").assertExists()
        compose.onNodeWithText("${str("update_date")}: 2026-12-10").assertExists()
        compose.onNodeWithText(str("update_now")).performClick()

        await(str("update_ready"))
        compose.onNodeWithText(str("update_install")).performClick()
        var started: Intent? = null
        // nextStartedActivity removes the intent it returns, so the intent is kept in started once
        // found.
        compose.waitUntil(20_000) { compose.waitForIdle(); started = shadowOf(app).nextStartedActivity; started != null }
        val intent = started!!
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        // The installer receives a content URI from the app's file provider, with a read grant,
        // rather than a file path.
        assertEquals("content", intent.data!!.scheme)
        assertEquals("${app.packageName}.fileprovider", intent.data!!.authority)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun aFileOfAnotherPackageIsRefusedDeletedAndStartsNothing() {
        // Only the package differs: the version code and checksum match, so the refusal rests on
        // the package name.
        publish(apk("com.example.other", 51600))
        compose.setContent { UpdateCheckScreen() }
        await(str("update_available"))
        compose.onNodeWithText(str("update_now")).performClick()

        await(str("update_invalid"))
        // The cached copy is named after the version name, in updates under the cache directory.
        assertFalse(File(app.cacheDir, "updates/smarttimetable-5.7.0.apk").exists())
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun theSameVersionShowsNoDialog() {
        // Version name 5.6.33 is the one AboutScreen shows for this build, so this release is not
        // newer.
        server.addRelease(StandInServer.Release(51533, "5.6.33", "This build", "2026-11-01", ByteArray(0), "ab".repeat(32)))
        lateinit var viewModel: UpdateCheckViewModel
        compose.setContent {
            viewModel = viewModel()
            UpdateCheckScreen(viewModel)
        }
        // Both conditions are needed: the request proves the check ran, and isCheckingForUpdates
        // being false means its result is in before updateAvailable is read.
        compose.waitUntil(20_000) {
            compose.waitForIdle()
            "/api/updates/check" in server.requests && !viewModel.isCheckingForUpdates.value
        }
        assertNull(viewModel.updateAvailable.value)
        compose.onNodeWithText(str("update_available")).assertDoesNotExist()
    }

    @Test
    fun aPendingUpdateStoredByTheWorkerOpensTheDialog() {
        publish(apk(app.packageName, 51600))
        val pending = app.getSharedPreferences("updates", Context.MODE_PRIVATE)
        // commit writes synchronously, so the pending entry exists before the screen composes.
        pending.edit().putInt("pending_version_code", 51600).putString("pending_version_name", "5.7.0").commit()
        compose.setContent {
            UpdateCheckScreen()
            // Composed alongside UpdateCheckScreen, so the offer can appear through the stored
            // pending entry.
            CheckForPendingUpdates()
        }
        await(str("update_available"))
        // Once the offer shows, the pending version code is gone from storage.
        assertFalse(pending.contains("pending_version_code"))
    }
}
