package com.draneren.smarttimetable.ui.screens.updates

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import com.draneren.smarttimetable.data.network.RetrofitClient
import com.draneren.smarttimetable.ui.viewmodel.UpdateCheckViewModel
import com.draneren.smarttimetable.update.DownloadState
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.AndroidKeyStoreStandIn
import stubs.StandInServer

/**
 * The update check against the stand-in's releases, through UpdateCheckViewModel, with the offer
 * composed as UpdateCheckScreen composes it (the screen waits for SyncViewModel to compile).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UpdateCheckTest {
    private val compose = createComposeRule()

    /** ComponentActivity is registered before the compose rule launches it. */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            val context = ApplicationProvider.getApplicationContext<Application>()
            val component = ComponentName(context, ComponentActivity::class.java)
            shadowOf(context.packageManager).addActivityIfNotPresent(component)
            shadowOf(context.packageManager).addIntentFilterForActivity(
                component,
                IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) }
            )
        }
    }).around(compose)

    private val server = StandInServer().start()
    private lateinit var app: Application

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        server.pointAppHere()
        app = ApplicationProvider.getApplicationContext()
        RetrofitClient.reinitialize(app, server.baseUrl)
        // A validated network, so the view model counts itself online.
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    @After
    fun tearDown() = server.stop()

    private fun release(code: Int, name: String, notes: String) = StandInServer.Release(
        code, name, notes, "https://downloads.example/smarttimetable-$name.apk", "ab".repeat(32)
    )

    @Composable
    private fun Offer(viewModel: UpdateCheckViewModel) {
        val update by viewModel.updateAvailable.collectAsState()
        val visible by viewModel.showUpdateDialog.collectAsState()
        val force by viewModel.forceUpdate.collectAsState()
        if (visible && update != null) {
            UpdateAvailableDialog(
                update = update!!,
                isForceUpdate = force,
                dismissalCount = viewModel.getDismissalCount(),
                onDownloadClick = viewModel::proceedWithUpdate,
                onDeferClick = viewModel::deferUpdate,
                onDismiss = viewModel::dismissUpdate
            )
        }
    }

    private fun settle(viewModel: UpdateCheckViewModel) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (!viewModel.isCheckingForUpdates.value) return
            Thread.sleep(25)
        }
    }

    @Test
    fun aNewerReleaseShowsTheDialogWithItsNotesAndABadChecksumIsRefused() {
        server.addRelease(release(51533, "5.6.33", "This build"))
        server.addRelease(release(51600, "5.7.0", "Weekly planner prints"))
        val viewModel = UpdateCheckViewModel(app)
        compose.setContent { Offer(viewModel) }
        viewModel.onForeground()
        settle(viewModel)
        compose.waitForIdle()

        assertEquals(51600, viewModel.updateAvailable.value?.versionCode)
        compose.onNodeWithText("Update available").assertExists()
        compose.onNodeWithText("Weekly planner prints").assertExists()
        compose.onNodeWithText("Version: 5.7.0").assertExists()

        // A file whose SHA-256 is not the release's is never handed to the installer.
        val apk = File(app.cacheDir, "smarttimetable-5.7.0.apk").apply { writeText("not the release") }
        viewModel.installApk(apk)
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (viewModel.downloadState.value is DownloadState.Error) return@repeat
            Thread.sleep(20)
        }
        assertEquals(
            DownloadState.Error("This update could not be verified. Try again later.", canRetry = false),
            viewModel.downloadState.value
        )
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun theSameVersionShowsNoDialog() {
        server.addRelease(release(51533, "5.6.33", "This build"))
        val viewModel = UpdateCheckViewModel(app)
        compose.setContent { Offer(viewModel) }
        viewModel.onForeground()
        settle(viewModel)
        compose.waitForIdle()

        assertNull(viewModel.updateAvailable.value)
        assertFalse(viewModel.showUpdateDialog.value)
        compose.onNodeWithText("Update available").assertDoesNotExist()
    }
}
