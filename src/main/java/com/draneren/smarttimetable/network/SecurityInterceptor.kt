package com.draneren.smarttimetable.network

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Stamps every request with this device's fingerprint in the X-Certificate-Thumbprint header, the
 * credential header RetrofitClient's logging note names; no request leaves without one.
 */
class SecurityInterceptor(private val deviceFingerprint: String) : Interceptor {

    /**
     * Runs for every call made through the client this interceptor is added to.
     */
    override fun intercept(chain: Interceptor.Chain): Response {
        // A blank fingerprint fails the call before it is sent rather than sending it without the
        // header.
        if (deviceFingerprint.isBlank()) {
            throw SecurityException("Device fingerprint is unavailable")
        }
        // header() replaces any value of that name already set on the request.
        val request = chain.request().newBuilder()
            .header(HEADER_THUMBPRINT, deviceFingerprint)
            .build()
        return chain.proceed(request)
    }

    companion object {
        const val HEADER_THUMBPRINT = "X-Certificate-Thumbprint"
    }
}
