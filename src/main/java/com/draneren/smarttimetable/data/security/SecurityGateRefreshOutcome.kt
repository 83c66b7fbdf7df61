/*
 * Holds the result of a server refresh: Verified carries a new state, Deferred means keep the
 * current one, and applyTo picks between them.
 */
package com.draneren.smarttimetable.data.security

sealed interface SecurityGateRefreshOutcome {
    data class Verified(val state: SecurityGateState) : SecurityGateRefreshOutcome
    data object Deferred : SecurityGateRefreshOutcome

    fun applyTo(current: SecurityGateState): SecurityGateState = when (this) {
        is Verified -> state
        Deferred -> current
    }
}
