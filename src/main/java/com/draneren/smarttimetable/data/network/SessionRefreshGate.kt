package com.draneren.smarttimetable.data.network

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Ensures that one authentication refresh owns the Mutex at a time.
 *
 * While holding the Mutex, the caller first checks whether the session is
 * already satisfied and only refreshes when that check returns null.
 */
internal object SessionRefreshGate {
    private val mutex = Mutex()

    suspend fun <T> runSingleFlight(
        alreadySatisfied: suspend () -> T?,
        refresh: suspend () -> T?,
    ): T? {
        // A caller waiting on the lock rechecks alreadySatisfied after the previous refresh
        // finishes, so it can reuse that result instead of refreshing again.
        mutex.withLock {
            alreadySatisfied()?.let { return it }
            return refresh()
        }
    }

    /**
     * True while any caller holds the mutex, including one that is only running the
     * alreadySatisfied check.
     */
    internal fun isRefreshing(): Boolean = mutex.isLocked
}
