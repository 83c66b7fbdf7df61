/*
 * Maps each gate state to a screen. The active and offline states open the protected shell, and
 * ReauthRequired goes to login.
 */
package com.draneren.smarttimetable.data.security

object SecurityGateRouting {
    fun destination(state: SecurityGateState): SecurityGateDestination = when (state) {
        SecurityGateState.Active,
        is SecurityGateState.OfflineGrace,
        is SecurityGateState.OfflineRenewalOffered,
        SecurityGateState.OfflineReadOnly -> SecurityGateDestination.ProtectedShell
        SecurityGateState.ReauthRequired -> SecurityGateDestination.Login
        // Checking is routed to Restricted, so nothing protected shows before a result arrives.
        SecurityGateState.Checking,
        is SecurityGateState.Blocked,
        is SecurityGateState.LogoutRequired,
        is SecurityGateState.Refused,
        is SecurityGateState.Unknown -> SecurityGateDestination.Restricted
    }
}
