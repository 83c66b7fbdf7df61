/*
 * Adds reliability traces to each OkHttp call except the error-report upload: a breadcrumb before
 * sending, an API-failure event when HttpFailurePolicy accepts the response status for the route,
 * and for an IOException either an exception event or a cancelled or offline breadcrumb chosen by
 * TransportFailurePolicy, after which the error is rethrown.
 */
package com.draneren.smarttimetable.observability

import java.io.IOException

import okhttp3.Interceptor
import okhttp3.Response

class ReliabilityNetworkInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // Report uploads pass straight through, so a failing report call never records breadcrumbs
        // or further reports.
        if (request.url.encodedPath == REPORT_PATH) return chain.proceed(request)
        // Feature is the first non-blank path segment after the leading "api" prefix.
        val feature = request.url.pathSegments.dropWhile { it == "api" }.firstOrNull()?.ifBlank { null } ?: "network"
        val route = GatewayFailureDiagnostics.route(request.method, request.url.encodedPath, feature)
        ReliabilityReporter.breadcrumb(
            "api_request",
            feature,
            mapOf("method" to request.method, "route" to route),
        )
        return try {
            val response = chain.proceed(request)
            if (HttpFailurePolicy.shouldReport(response.code, route)) {
                // Cloudflare attribute keys replace base keys of the same name, because the
                // right-hand map wins in Map plus.
                ReliabilityReporter.recordFailure(
                    ReliabilityContract.EVENT_API_FAILURE,
                    feature,
                    "http_${response.code}",
                    severity = HttpFailurePolicy.severityFor(response.code),
                    attributes = mapOf("method" to request.method, "route" to route, "status" to response.code.toString()) +
                        GatewayFailureDiagnostics.cloudflareAttributes(response.code, response::header),
                )
            }
            response
        } catch (error: IOException) {
            val cancelled = chain.call().isCanceled()
            val networkType = ReliabilityReporter.currentNetworkType()
            if (TransportFailurePolicy.shouldFile(error::class.java.name, networkType, cancelled)) {
                ReliabilityReporter.recordException(
                    ReliabilityContract.EVENT_API_FAILURE,
                    feature,
                    error,
                    severity = "medium",
                    attributes = mapOf("method" to request.method, "route" to route),
                )
            } else {
                ReliabilityReporter.breadcrumb(
                    if (cancelled) "api_cancelled" else "api_offline",
                    feature,
                    mapOf("route" to route),
                )
            }
            // Rethrown in both branches so callers still see the original failure, because
            // reporting never swallows it.
            throw error
        }
    }

    private companion object {
        const val REPORT_PATH = "/api/updates/report-error"
    }
}
