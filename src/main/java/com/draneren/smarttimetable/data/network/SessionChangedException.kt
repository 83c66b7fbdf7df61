/*
 * Thrown by SessionBoundary.withCurrent when a lease's generation is no longer current.
 */
package com.draneren.smarttimetable.data.network

import java.io.IOException

internal class SessionChangedException : IOException("The session changed during this operation")
