/*
 * Decides from a security gate state, or from the outcome of refreshing it, whether a sync run may
 * proceed and what should happen to the periodic schedule. Only Active lets a run go ahead. A
 * verified refresh outcome is judged by its state. The overload with a sync flag cancels whenever
 * sync is off, before it looks at the state.
 */
package com.draneren.smarttimetable.work

import com.draneren.smarttimetable.data.security.SecurityGateRefreshOutcome
import com.draneren.smarttimetable.data.security.SecurityGateState

internal object SyncSecurityGate {

    /**
     * Every state is listed and there is no else branch, so a new gate state fails to compile
     * until it is placed here.
     */
    fun canRun(state: SecurityGateState): Boolean = when (state) {
        SecurityGateState.Active -> true
        SecurityGateState.Checking,
        is SecurityGateState.Blocked,
        is SecurityGateState.LogoutRequired,
        is SecurityGateState.Refused,
        SecurityGateState.ReauthRequired,
        is SecurityGateState.OfflineGrace,
        is SecurityGateState.OfflineRenewalOffered,
        SecurityGateState.OfflineReadOnly,
        is SecurityGateState.Unknown -> false
    }

    fun canRun(outcome: SecurityGateRefreshOutcome): Boolean = when (outcome) {
        is SecurityGateRefreshOutcome.Verified -> canRun(outcome.state)
        // A deferred refresh confirms no active state, so it blocks the run.
        SecurityGateRefreshOutcome.Deferred -> false
    }

    fun scheduleAction(state: SecurityGateState): SyncScheduleAction = when (state) {
        SecurityGateState.Active -> SyncScheduleAction.SCHEDULE
        is SecurityGateState.Blocked,
        is SecurityGateState.LogoutRequired,
        is SecurityGateState.Refused,
        SecurityGateState.ReauthRequired -> SyncScheduleAction.CANCEL
        // Transitional, offline and unknown states leave the schedule in place, unlike the four
        // states above, which cancel it.
        SecurityGateState.Checking,
        is SecurityGateState.OfflineGrace,
        is SecurityGateState.OfflineRenewalOffered,
        SecurityGateState.OfflineReadOnly,
        is SecurityGateState.Unknown -> SyncScheduleAction.RETAIN
    }

    /**
     * For example, Active with syncEnabled false still gives CANCEL.
     */
    fun scheduleAction(
        state: SecurityGateState,
        syncEnabled: Boolean,
    ): SyncScheduleAction =
        if (syncEnabled) scheduleAction(state) else SyncScheduleAction.CANCEL
}
