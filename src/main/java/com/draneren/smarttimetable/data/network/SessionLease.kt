/*
 * Holds the generation read by SessionBoundary.capture; only this module can create or read it.
 */
package com.draneren.smarttimetable.data.network

class SessionLease internal constructor(
    internal val generation: Long,
)
