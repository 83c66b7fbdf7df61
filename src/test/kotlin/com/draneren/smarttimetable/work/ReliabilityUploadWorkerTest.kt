/*
 * Each test starts a StandInServer and points the app's base URL at it. It then sets up the test
 * WorkManager and ReliabilityReporter, in that order, before any upload runs, and stops the server
 * afterwards. Uploads call ReliabilityUploadWorker.doWork directly and wait for it. Results are
 * read from the server's errorReports list.
 */
package com.draneren.smarttimetable.work

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.draneren.smarttimetable.observability.ReliabilityReporter
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.StandInServer

/** Queued reliability reports reach the stand-in's report-error endpoint, and only with consent. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ReliabilityUploadWorkerTest {
    /**
     * The server starts when the test object is built, so its port is known before setUp builds
     * the base URL.
     */
    private val server = StandInServer().start()
    private lateinit var app: Application

    @Before
    fun setUp() {
        // Sets the system property named by RetrofitClient.BASE_URL_PROPERTY to this server's
        // loopback URL.
        server.pointAppHere()
        app = ApplicationProvider.getApplicationContext()
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        ReliabilityReporter.initialize(app)
    }

    @After
    fun tearDown() = server.stop()

    private fun upload(): ListenableWorker.Result = runBlocking {
        TestListenableWorkerBuilder<ReliabilityUploadWorker>(app).build().doWork()
    }

    @Test
    fun aRecordedFailureIsUploadedAndNothingIsSentWithDiagnosticsOff() {
        ReliabilityReporter.setEnabled(app, true)
        ReliabilityReporter.recordFailure("background_failure", "profile_sync", "sync_http_500", "high")

        assertEquals(ListenableWorker.Result.success(), upload())
        // single fails unless exactly one received report mentions sync_http_500.
        val report = server.errorReports.single { it.toString().contains("sync_http_500") }
        assertEquals("5.6.33", report.get("appVersion").asString)
        // The count after the first upload is the baseline for both later checks.
        val sent = server.errorReports.size
        // The queue was emptied: a second run sends nothing again.
        assertEquals(ListenableWorker.Result.success(), upload())
        assertEquals(sent, server.errorReports.size)

        // With reporting turned off, a newly recorded failure must not raise the count, although
        // the worker still returns success.
        ReliabilityReporter.setEnabled(app, false)
        ReliabilityReporter.recordFailure("background_failure", "update_check", "update_http_500", "high")
        assertEquals(ListenableWorker.Result.success(), upload())
        assertEquals(sent, server.errorReports.size)
    }
}
