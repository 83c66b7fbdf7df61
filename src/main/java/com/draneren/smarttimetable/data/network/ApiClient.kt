package com.draneren.smarttimetable.data.network

import android.content.Context
import android.util.Log

import com.draneren.smarttimetable.data.network.models.DeviceLabelUpdateRequest
import com.draneren.smarttimetable.data.network.models.ForceLogoutCheckRequest
import com.draneren.smarttimetable.data.network.models.ForceLogoutCommandResponse
import com.draneren.smarttimetable.data.network.models.ForceLogoutDeviceRequest
import com.draneren.smarttimetable.data.network.models.ForceLogoutDeviceResponse
import com.draneren.smarttimetable.data.network.models.LicenseCheckRequest
import com.draneren.smarttimetable.data.network.models.LicenseCheckResponse
import com.draneren.smarttimetable.data.network.models.ManagedDevice
import com.draneren.smarttimetable.data.network.models.SecurityBootstrapRequest
import com.draneren.smarttimetable.data.network.models.SecurityBootstrapResponse
import com.draneren.smarttimetable.security.SecurePreferences
import com.google.gson.Gson

import java.time.Instant

import retrofit2.HttpException

/**
 * Must be initialized before any other call: every request path reads the lateinit context, and
 * reading it first throws UninitializedPropertyAccessException.
 */
object ApiClient {

    private lateinit var context: Context

    fun initialize(appContext: Context) {
        context = appContext
    }

    private fun getApiService(): ApiService {
        // The service is looked up from the stored context on each request, so every public method
        // depends on initialize having run.
        return RetrofitClient.getApiService(context)
    }

    suspend fun resolveSecurityBootstrap(
        deviceHash: String
    ): SecurityBootstrapResponse {
        // Only the request itself is guarded, so only HTTP status failures can switch to the
        // legacy path; network exceptions propagate unchanged.
        val response = try {
            getApiService().resolveSecurityBootstrap(SecurityBootstrapRequest(deviceHash))
        } catch (httpException: HttpException) {
            // Status codes that shouldUseLegacyFallback rejects are rethrown as they are; accepted
            // codes rebuild the same response shape from the force-logout and license endpoints.
            if (!SecurityBootstrapCompatibility.shouldUseLegacyFallback(httpException.code())) {
                throw httpException
            }
            // The early return skips the SecurePreferences writes below, so a legacy result never
            // updates the stored device count or label.
            return resolveLegacySecurityBootstrap(deviceHash)
        }

        val securePreferences = SecurePreferences(context)
        // A null count leaves the previously stored value in place.
        response.activeDeviceCount?.let { securePreferences.saveActiveDeviceCount(it) }
        // A blank or unchanged label is never written, so a server reply of "" cannot clear a
        // stored label such as "Kitchen", and an identical label costs no write.
        response.deviceLabel
            ?.takeIf { it.isNotBlank() && it != securePreferences.getDeviceLabel() }
            ?.let { securePreferences.saveDeviceLabel(it) }

        return response
    }

    private suspend fun resolveLegacySecurityBootstrap(
        deviceHash: String
    ): SecurityBootstrapResponse {
        // Unlike checkForceLogoutCommand, this call has no catch, so any failure here, including
        // 401, aborts the whole bootstrap.
        val forceLogout = getApiService().checkForceLogoutCommand(ForceLogoutCheckRequest(deviceHash))
        if (forceLogout.forceLogout) {
            // A force-logout command whose issue time is missing, or is not in the instant format
            // Instant.parse accepts, makes the bootstrap throw IllegalStateException instead of
            // returning a state.
            val issuedAt = forceLogout.issuedAt
                ?: error("Force-logout issue time is missing")
            val issuedInstant = runCatching { Instant.parse(issuedAt) }
                .getOrElse { throw IllegalStateException("Force-logout issue time is invalid", it) }
            // A negative grace period is clamped to 0, which makes the deadline equal the issue
            // time; a grace of 300 puts the deadline 300 seconds after issuedAt.
            val gracePeriodSeconds = forceLogout.gracePeriodSeconds.coerceAtLeast(0)
            // The id is derived from issue time, type and reason, so repeated polls of the same
            // command produce the same commandId. A hashCode of -1 becomes 4294967295 as UInt,
            // giving "legacy-ffffffff". A null type or reason appears as "null" in the
            // fingerprint.
            val fingerprint = "$issuedAt|${forceLogout.commandType}|${forceLogout.reason}"
            return SecurityBootstrapResponse(
                state = "LOGOUT_REQUIRED",
                reason = forceLogout.reason,
                reasonDetail = forceLogout.reasonDetail,
                commandId = "legacy-${fingerprint.hashCode().toUInt().toString(16)}",
                commandType = forceLogout.commandType ?: "LOGOUT",
                issuedAt = issuedAt,
                logoutDeadline = issuedInstant.plusSeconds(gracePeriodSeconds.toLong()).toString(),
                gracePeriodSeconds = gracePeriodSeconds,
                supportEmail = forceLogout.supportEmail
            )
        }

        // Here a 403 is the only status that is turned into a value. Its body is parsed as a
        // license response, and a missing or unparseable body becomes a blocked, invalid status.
        // Any other HTTP failure propagates.
        val licenseStatus = try {
            getApiService().checkLicenseStatus(LicenseCheckRequest(deviceHash))
        } catch (httpException: HttpException) {
            if (httpException.code() != 403) throw httpException
            // errorBody().string() consumes the body stream, so it is read exactly once and kept
            // in body.
            val body = httpException.response()?.errorBody()?.string()
            runCatching { Gson().fromJson(body, LicenseCheckResponse::class.java) }
                .getOrNull()
                ?: LicenseCheckResponse("access_blocked", false, "Access is blocked")
        }
        val revokedAt = licenseStatus.revokedAt
        // effectiveAt prefers revokedAt and falls back to blockedAt when the revocation time is
        // null.
        return if (licenseStatus.isRevoked) {
            SecurityBootstrapResponse(
                state = "BLOCKED",
                reason = licenseStatus.status,
                reasonDetail = licenseStatus.effectiveReason,
                effectiveAt = revokedAt ?: licenseStatus.blockedAt,
                licenseStatus = licenseStatus.status,
                supportEmail = licenseStatus.supportEmail
            )
        } else {
            // Neither legacy endpoint reported a command or a revocation: the device is active.
            SecurityBootstrapResponse(state = "ACTIVE", licenseStatus = "active", deviceStatus = "active")
        }
    }

    /**
     * Check if device is still authorized/registered.
     *
     * - A 403 response is parsed as a revoked/blocked license.
     * - A 401 response is rethrown to the caller.
     * - Other HTTP errors and network failures report a valid license.
     */
    suspend fun checkLicenseStatus(deviceHash: String): LicenseCheckResponse {
        // The 401 rethrow inside the HttpException handler is not caught by the sibling Exception
        // handler below, so it reaches the caller.
        return try {
            val response = getApiService().checkLicenseStatus(LicenseCheckRequest(deviceHash))
            Log.d("ApiClient", "License check: status=${response.status} isValid=${response.isValid}")
            response
        } catch (e: HttpException) {
            when (e.code()) {
                403 -> {
                    // 403 = device revoked/blocked; the error body carries the details.
                    val body = e.response()?.errorBody()?.string()
                    Log.e("ApiClient", "License revoked/blocked (403): $body")
                    try {
                        // Gson returns null for a null or empty body instead of throwing, which is
                        // why the elvis fallback is needed in addition to the catch.
                        Gson().fromJson(body, LicenseCheckResponse::class.java)
                            ?: LicenseCheckResponse("license_revoked", false, "License access denied")
                    } catch (_: Exception) {
                        LicenseCheckResponse("license_revoked", false, "License access denied")
                    }
                }
                401 -> {
                    Log.w("ApiClient", "License check: 401 unauthenticated — using offline fallback")
                    throw e
                }
                else -> {
                    Log.e("ApiClient", "License check failed: ${e.code()} ${e.message()}")
                    // Other HTTP errors are not treated as a revocation.
                    LicenseCheckResponse("ok", true)
                }
            }
        } catch (e: Exception) {
            Log.e("ApiClient", "License check error (offline?)", e)
            // Network errors are not treated as a revocation.
            LicenseCheckResponse("ok", true)
        }
    }

    /**
     * Check for force-logout commands.
     *
     * Returns the active command, or null when there is none or the check fails.
     * A 401 response is rethrown to the caller.
     */
    suspend fun checkForceLogoutCommand(deviceHash: String): ForceLogoutCommandResponse? {
        // Callers receive a response only when forceLogout is true, so a null return covers both
        // "no command" and "check failed".
        return try {
            val response = getApiService().checkForceLogoutCommand(ForceLogoutCheckRequest(deviceHash))
            if (response.forceLogout) {
                Log.d("ApiClient", "Force logout check: ACTIVE command=${response.commandType} reason=${response.reason}")
                response
            } else {
                Log.d("ApiClient", "Force logout check: no active command (status=${response.status})")
                null
            }
        } catch (e: HttpException) {
            // A 401 propagates to the caller; every other HTTP status and any other exception
            // resolve to null.
            if (e.code() == 401) {
                Log.w("ApiClient", "Force logout check: 401 unauthenticated — using offline fallback")
                throw e
            } else {
                Log.e("ApiClient", "Force logout check failed: ${e.code()} ${e.message()}")
                // A failed request does not mean a command exists.
                null
            }
        } catch (e: Exception) {
            Log.e("ApiClient", "Force logout check error (offline?)", e)
            null
        }
    }

    /**
     * Every failure collapses to an empty list. A 403 is logged only as this device not being
     * primary, so callers cannot tell a failure apart from having no managed devices.
     */
    suspend fun getManagedDevices(deviceHash: String): List<ManagedDevice> {
        return try {
            getApiService().getManagedDevices(deviceHash).devices
        } catch (e: HttpException) {
            if (e.code() == 403) {
                Log.d("ApiClient", "Managed devices unavailable: current device is not primary")
            } else {
                Log.e("ApiClient", "Managed devices failed: ${e.code()} ${e.message()}")
            }
            emptyList()
        } catch (e: Exception) {
            Log.e("ApiClient", "Managed devices error", e)
            emptyList()
        }
    }

    /**
     * HTTP and network exceptions are both wrapped in Result.failure, so this method never throws
     * them to the caller.
     */
    suspend fun forceLogoutDevice(
        requesterDeviceHash: String,
        targetDeviceHash: String
    ): Result<ForceLogoutDeviceResponse> {
        return try {
            val response = getApiService().forceLogoutDevice(
                ForceLogoutDeviceRequest(
                    requesterDeviceId = requesterDeviceHash,
                    targetDeviceId = targetDeviceHash
                )
            )
            Result.success(response)
        } catch (e: Exception) {
            Log.e("ApiClient", "Force logout device failed", e)
            Result.failure(e)
        }
    }

    /**
     * Success carries the label as the server echoed it, which may be null. This method writes
     * nothing to SecurePreferences.
     */
    suspend fun updateDeviceLabel(deviceHash: String, label: String?): Result<String?> {
        return try {
            val response = getApiService().updateDeviceLabel(
                DeviceLabelUpdateRequest(deviceId = deviceHash, deviceLabel = label)
            )
            Result.success(response.deviceLabel)
        } catch (e: Exception) {
            Log.e("ApiClient", "Device label update failed", e)
            Result.failure(e)
        }
    }

    /**
     * Confirm force-logout command execution.
     *
     * The session is already marked server-side, so no network call is made.
     */
    suspend fun confirmForceLogout(deviceHash: String, commandId: String?): Result<Unit> {
        Log.d("ApiClient", "Force logout confirm: session already marked server-side, no confirm call needed")
        // There is no failure path: the result is success for every input.
        return Result.success(Unit)
    }
}
