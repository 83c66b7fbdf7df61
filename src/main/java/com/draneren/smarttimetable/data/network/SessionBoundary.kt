/*
 * Guards session changes with one reentrant lock and a generation counter. A caller captures a
 * lease, then withCurrent runs work only if no replace has bumped the generation since, and throws
 * SessionChangedException otherwise.
 */
package com.draneren.smarttimetable.data.network

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

internal object SessionBoundary {
    private val lock = ReentrantLock()
    private var generation = 0L

    fun <T> serialized(action: () -> T): T = lock.withLock(action)

    fun capture(): SessionLease = lock.withLock { SessionLease(generation) }

    fun <T> withCurrent(lease: SessionLease, action: () -> T): T =
        lock.withLock {
            if (lease.generation != generation) {
                throw SessionChangedException()
            }
            action()
        }

    fun <T> replace(action: () -> T): T =
        lock.withLock {
            // Bumping before action stales every earlier lease, even if action then throws.
            generation += 1L
            action()
        }

    fun replaceIfCurrent(
        lease: SessionLease,
        matches: () -> Boolean = { true },
        action: () -> Unit,
    ): Boolean =
        lock.withLock {
            // A stale lease or a false matches() returns false with the generation unchanged and
            // action not run.
            if (lease.generation != generation || !matches()) {
                return@withLock false
            }
            generation += 1L
            action()
            true
        }
}
