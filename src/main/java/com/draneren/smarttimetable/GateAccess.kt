package com.draneren.smarttimetable

import com.draneren.smarttimetable.data.security.SecurityGateManager
import com.draneren.smarttimetable.data.security.SecurityGateState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Refreshes the gate from the server on the IO dispatcher, applies the outcome to [proposed] and
 * reports whether the resulting state still allows access (i.e. is not [SecurityGateState.Blocked]).
 */
internal suspend fun gateAllowsAccess(
    proposed: SecurityGateState,
    gateManager: SecurityGateManager,
): Boolean {
    // The network refresh runs on the IO dispatcher so the caller's thread is not blocked; its
    // outcome is applied to proposed to decide access.
    val latest = withContext(Dispatchers.IO) { gateManager.refreshFromServer() }.applyTo(proposed)
    return latest !is SecurityGateState.Blocked
}
