/*
 * Attaches a bearer token to outgoing OkHttp requests and reacts to 401 refusals. Each request
 * outside a fixed set of sessionless auth paths gets a SessionLease, taken from the request tag or
 * else from SessionBoundary.capture(). TokenManager supplies that lease's token, and after a 401
 * the same lease and token are handed back so TokenManager can invalidate the session. A 401 that
 * TokenManager declines to act on becomes a SessionChangedException instead of being returned.
 */
package com.draneren.smarttimetable.data.network

import com.draneren.smarttimetable.data.security.SecurityRefusalInput
import com.draneren.smarttimetable.data.security.SecurityRefusalParser
import com.draneren.smarttimetable.observability.ReliabilityReporter

import kotlinx.coroutines.runBlocking

import okhttp3.Interceptor
import okhttp3.Response

class AuthInterceptor(
    private val tokenManager: TokenManager
) : Interceptor {

    companion object {
        /**
         * Caps how much of a 401 body is copied for refusal parsing: 64 × 1024 = 65,536 bytes.
         */
        private const val MAX_REFUSAL_BODY_BYTES = 64L * 1024
        /**
         * Compared exactly against the encoded URL path, so a query string does not affect a
         * match, but a base URL path prefix or a trailing slash would prevent one.
         */
        private val SESSIONLESS_AUTH_PATHS = setOf(
            "/api/auth/register",
            "/api/auth/verify-otp",
            "/api/auth/resend-otp",
            "/api/auth/login",
            "/api/auth/refresh",
            "/api/auth/forgot-password",
            "/api/auth/reset-password"
        )
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        val path = originalRequest.url.encodedPath
        if (path in SESSIONLESS_AUTH_PATHS) return chain.proceed(originalRequest)

        val requestLease = originalRequest.tag(SessionLease::class.java)
            ?: SessionBoundary.capture()
        // intercept is not a suspend function, so runBlocking holds the OkHttp thread until the
        // token lookup finishes.
        val token = runBlocking {
            tokenManager.getToken(requestLease)
        }
        val request = SessionBoundary.withCurrent(requestLease) {
            if (token != null) {
                originalRequest.newBuilder()
                    .addHeader("Authorization", "Bearer $token")
                    .addHeader("Content-Type", "application/json")
                    .build()
            } else {
                originalRequest
            }
        }

        val response = chain.proceed(request)
        if (
            token != null &&
            response.code == 401 &&
            !SecurityRefusalParser.isPublicAuthenticationPath(path)
        ) {
            // peekBody copies up to the cap without consuming the body, so a response that is
            // returned can still be read in full by the caller.
            val responseBody = response.peekBody(MAX_REFUSAL_BODY_BYTES).string()
            val invalidated = tokenManager.invalidateSessionIfCurrent(
                lease = requestLease,
                token = token,
                refusal = SecurityRefusalInput(
                    httpStatus = response.code,
                    responseBody = responseBody,
                    endpoint = path
                )
            )
            // Closing before throwing releases the connection. runCatching keeps a reporter
            // failure from replacing the SessionChangedException.
            if (!invalidated) {
                response.close()
                runCatching {
                    ReliabilityReporter.breadcrumb("stale_auth_refusal_ignored", "security")
                }
                throw SessionChangedException()
            }
        }

        return response
    }
}
