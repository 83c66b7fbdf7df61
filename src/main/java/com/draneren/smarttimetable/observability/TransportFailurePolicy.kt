package com.draneren.smarttimetable.observability

import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.PortUnreachableException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/**
 * Pure triage policy deciding which transport failure + network snapshot warrants
 * a report. Free of Android and OkHttp types so it can be tested in isolation.
 */
internal object TransportFailurePolicy {

    /** Sentinel network type recorded when the event happens on a fully dead link. */
    const val NETWORK_ABSENT = "unknown"

    /**
     * Transport failures treated as connectivity-loss noise when no usable network
     * was present at the instant the request failed. TLS/cert and protocol-framing
     * classes are not in this set.
     */
    private val LINK_FAILURES = setOf(
        UnknownHostException::class.java.name,
        ConnectException::class.java.name,
        SocketException::class.java.name,
        SocketTimeoutException::class.java.name,
        NoRouteToHostException::class.java.name,
        PortUnreachableException::class.java.name,
        InterruptedIOException::class.java.name,
        java.io.EOFException::class.java.name,
        java.io.IOException::class.java.name,
        "okhttp3.internal.http2.StreamResetException",
        "okhttp3.internal.http2.ConnectionShutdownException",
    )

    /** True when [exceptionClass] on a link-absent [networkType] is offline noise. */
    fun isOfflineNoise(exceptionClass: String, networkType: String): Boolean =
        networkType == NETWORK_ABSENT && exceptionClass in LINK_FAILURES

    /**
     * True when the transport failure should be reported. Cancelled calls always
     * skip; link-absent connectivity-loss noise is dropped; everything else files
     * a report.
     */
    fun shouldFile(
        exceptionClass: String,
        networkType: String,
        callCancelled: Boolean,
    ): Boolean = !callCancelled && !isOfflineNoise(exceptionClass, networkType)
}
