package com.draneren.smarttimetable

import com.draneren.smarttimetable.data.security.SecurityGateManager
import com.draneren.smarttimetable.data.security.SecurityGateRefreshOutcome
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Refreshes the gate from the server on the IO dispatcher; a deferred outcome schedules a later verification. */
internal suspend fun MainActivity.refreshSecurityNow(
    gateManager: SecurityGateManager,
    scheduleDeferredVerification: (MainActivity) -> Unit,
) {
    // Only a Deferred outcome schedules a later verification; every other outcome needs no
    // follow-up here.
    val refreshOutcome = withContext(Dispatchers.IO) { gateManager.refreshFromServer() }
    if (refreshOutcome is SecurityGateRefreshOutcome.Deferred) {
        scheduleDeferredVerification(this)
    }
}
