/*
 * Reports true only for HTTP status 404, which selects the legacy fallback.
 */
package com.draneren.smarttimetable.data.network

internal object SecurityBootstrapCompatibility {
    fun shouldUseLegacyFallback(httpStatus: Int): Boolean = httpStatus == 404
}
