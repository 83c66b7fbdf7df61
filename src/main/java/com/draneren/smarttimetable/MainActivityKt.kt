@file:JvmName("MainActivityKt")

package com.draneren.smarttimetable

import com.draneren.smarttimetable.data.security.SecurityGateState

/**
 * Maps each gate state to a fixed lowercase label; the when is exhaustive, so a new state fails to
 * compile until it gets a label here.
 */
private fun SecurityGateState.telemetryName(): String {
    return when (this) {
        SecurityGateState.Checking -> "checking"
        SecurityGateState.Active -> "active"
        is SecurityGateState.Refused -> "refused"
        is SecurityGateState.Unknown -> "unknown"
        is SecurityGateState.Blocked -> "blocked"
        SecurityGateState.ReauthRequired -> "reauth_required"
        is SecurityGateState.LogoutRequired -> "logout_required"
        is SecurityGateState.OfflineGrace -> "offline_grace"
        is SecurityGateState.OfflineRenewalOffered -> "offline_renewal_offered"
        SecurityGateState.OfflineReadOnly -> "offline_read_only"
    }
}
