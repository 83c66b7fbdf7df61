/*
 * Lets one suspend block run at a time; a caller arriving mid-run gets false at once rather than
 * waiting.
 */
package com.draneren.smarttimetable.ui.viewmodel

import java.util.concurrent.atomic.AtomicBoolean

class SyncExecutionGate {
    private val running = AtomicBoolean(false)

    suspend fun runIfIdle(block: suspend () -> Unit): Boolean {
        if (!running.compareAndSet(false, true)) return false
        return try {
            block()
            true
        } finally {
            // Runs in finally, so a throwing block still frees the gate.
            running.set(false)
        }
    }
}
