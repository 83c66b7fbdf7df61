package com.draneren.smarttimetable.observability

/**
 * Pure consent decision for reliability collection, free of Android types.
 */
object ReliabilityConsent {
    /** Collection is on unless the user has opted out. */
    const val DEFAULT_ENABLED = true

    /**
     * Resolve effective consent: collection requires the manifest to allow it; then the user's stored
     * choice applies, falling back to DEFAULT_ENABLED when none is stored.
     */
    fun resolve(stored: Boolean?, manifestAllows: Boolean): Boolean =
        manifestAllows && (stored ?: DEFAULT_ENABLED)
}
