package com.draneren.smarttimetable.data.repository

import com.draneren.smarttimetable.data.network.models.DeviceLimitReachedException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import org.json.JSONObject
import retrofit2.HttpException

// ─── Error helpers ──────────────────────────────────────────────────────────────

/**
 * Maps HTTP / network errors to user-friendly messages.
 */
internal fun translateError(e: Exception): Exception {
    return when {
        e is HttpException -> when (e.code()) {
            400 -> Exception("Invalid request. Please check your input.")
            401 -> Exception("Incorrect email or password.")
            // 403 covers both a device-limit refusal and suspension, so the error body decides
            // which exception is returned.
            403 -> parse403(e)
            404 -> Exception("Account not found. Please register first.")
            409 -> Exception("An account with this email already exists.")
            429 -> Exception("Too many attempts. Please wait a moment and try again.")
            500 -> Exception("Server error. Please try again in a moment.")
            502, 503, 504 -> Exception("Server is temporarily unavailable. Please try again in a minute.")
            else -> Exception("Request failed (${e.code()}). Please try again.")
        }
        // Network exceptions are checked only after HttpException, and each maps to its own
        // connectivity message.
        e is UnknownHostException -> Exception("No internet connection. Please check your network.")
        e is ConnectException -> Exception("Cannot reach server. Please check your connection.")
        e is SocketTimeoutException -> Exception("Request timed out. Please try again.")
        else -> Exception(e.message ?: "Something went wrong. Please try again.")
    }
}

/** Parse 403 body to detect device_limit_reached or suspension.
 * The device limit is read from the optional `deviceLimit` key.
 */
private fun parse403(e: HttpException): Exception {
    return try {
        val body = e.response()?.errorBody()?.string()
        // The JSON is only parsed when the raw body mentions device_limit_reached, so other 403
        // bodies never reach JSONObject.
        if (body != null && body.contains("device_limit_reached")) {
            val json = JSONObject(body)
            // A body without deviceLimit yields null rather than optInt's 0, keeping "no limit
            // given" apart from a limit of zero.
            DeviceLimitReachedException(
                title   = json.optString("title", "All slots used!"),
                message = json.optString("message", "This account's devices are all in use. Sign out on another device to free a slot."),
                if (json.has("deviceLimit")) json.optInt("deviceLimit") else null
            )
        } else {
            Exception("Access denied. Your account may be suspended.")
        }
    } catch (_: Exception) {
        // An unreadable or malformed body falls back to the suspension message instead of
        // propagating the parse error.
        Exception("Access denied. Your account may be suspended.")
    }
}
