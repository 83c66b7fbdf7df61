/*
 * Sets up app-wide work when the process starts. Reliability reporting is initialized
 * synchronously, then three independent jobs run on a background IO scope: warming the security
 * gate, reporting recent ANRs from earlier processes, and reconciling local data with the stored
 * login state. The scope uses a SupervisorJob, so a failure in one job does not cancel the others.
 */
package com.draneren.smarttimetable

import android.app.Application

import com.draneren.smarttimetable.data.local.LocalDataOwnership
import com.draneren.smarttimetable.data.network.SessionBoundary
import com.draneren.smarttimetable.data.security.SecurityGateManager
import com.draneren.smarttimetable.observability.AppExitReporter
import com.draneren.smarttimetable.observability.ReliabilityReporter
import com.draneren.smarttimetable.security.SecurePreferences
import com.draneren.smarttimetable.util.ReminderLifecycle

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class SmartTimetableApplication : Application() {
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onCreate() {
        super.onCreate()
        // This runs on the main thread before any job is launched, so reporting is in place before
        // the background work starts.
        ReliabilityReporter.initialize(this)
        warmSecurityGate()
        reportPreviousProcessAnr()
        adoptOwnerForExistingSession()
    }

    private fun warmSecurityGate() {
        appScope.launch {
            // The result is discarded and any exception is swallowed; only the side effect of
            // obtaining the instance is wanted.
            runCatching {
                SecurityGateManager.getInstance(this@SmartTimetableApplication)
            }
        }
    }

    private fun reportPreviousProcessAnr() {
        appScope.launch {
            AppExitReporter.reportRecentAnrs(this@SmartTimetableApplication)
        }
    }

    private fun adoptOwnerForExistingSession() {
        appScope.launch {
            runCatching {
                // The login check and the action that follows run together inside
                // SessionBoundary.serialized, and runCatching swallows any failure from either.
                SessionBoundary.serialized {
                    val secure = SecurePreferences(this@SmartTimetableApplication)
                    // With no logged-in session, every reminder is cancelled; otherwise local data
                    // is tied to the stored user id, with a missing id passed as an empty string.
                    if (!secure.isLoggedIn()) {
                        ReminderLifecycle.cancelAll(this@SmartTimetableApplication)
                    } else {
                        LocalDataOwnership(this@SmartTimetableApplication)
                            .onExistingSession(secure.getUserId().orEmpty())
                    }
                }
            }
        }
    }
}
