package com.draneren.smarttimetable.data.repository

/**
 * Typed exception for non-conflict HTTP failures during push/pull.
 * Carries the status code so callers can decide whether to retry.
 */
class SyncHttpException(val status: Int, message: String, cause: Throwable? = null) : Exception(message, cause) {
    /** 4xx (except 408/429) = permanent problem, retrying won't help */
    val isPermanent: Boolean get() = status in 400..499 && status != 408 && status != 429
}
