package com.draneren.smarttimetable

import com.draneren.smarttimetable.data.security.SecurityGateManager
import com.draneren.smarttimetable.data.security.SecurityGateRefreshOutcome

/**
 * Asks the server for a fresh security gate verdict.
 */
internal suspend fun refreshOutcome(
    gateManager: SecurityGateManager,
): SecurityGateRefreshOutcome = gateManager.refreshFromServer()
