/*
 * Builds the per-account preference key for the sync toggle. A null or blank owner id falls back
 * to the anonymous account.
 */
package com.draneren.smarttimetable.data.sync

object SyncEnablement {

    const val DEFAULT_ENABLED = true

    const val ANONYMOUS_ACCOUNT = "anonymous"

    private const val KEY_PREFIX = "sync_enabled_"

    fun preferenceKey(ownerId: String?): String =
        KEY_PREFIX + ownerId?.trim().takeUnless { it.isNullOrEmpty() }.orEmpty().ifEmpty { ANONYMOUS_ACCOUNT }
}
