/*
 * Runs the app's account actions against the API service: registering with an emailed one-time
 * code, verifying that code, logging in, resetting a password, looking up the current user,
 * logging out and checking server health. Each action returns a Result. Thrown network and HTTP
 * errors pass through translateError, which turns status codes and connection failures into
 * user-facing messages; parse403 reads the error body to tell a device-limit refusal from other
 * denials. After a successful verify or login, the new session is installed inside
 * SessionBoundary.replace. Logout captures a session lease first, so its server call and token
 * clearing both apply to that one session.
 */
package com.draneren.smarttimetable.data.repository

import com.draneren.smarttimetable.data.network.models.DeviceLimitReachedException
import com.draneren.smarttimetable.BuildConfig
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import org.json.JSONObject
import retrofit2.HttpException
import android.content.Context
import android.os.Build
import com.draneren.smarttimetable.data.local.LocalDataOwnership
import com.draneren.smarttimetable.data.local.PreferencesStore
import com.draneren.smarttimetable.data.network.RetrofitClient
import com.draneren.smarttimetable.data.network.SessionBoundary
import com.draneren.smarttimetable.data.network.TokenManager
import com.draneren.smarttimetable.data.network.models.ForgotPasswordRequest
import com.draneren.smarttimetable.data.network.models.LoginRequest
import com.draneren.smarttimetable.data.network.models.LogoutRequest
import com.draneren.smarttimetable.data.network.models.OTPSendResponse
import com.draneren.smarttimetable.data.network.models.OTPVerifyResponse
import com.draneren.smarttimetable.data.network.models.RegisterRequest
import com.draneren.smarttimetable.data.network.models.ResendOTPRequest
import com.draneren.smarttimetable.data.network.models.ResetPasswordRequest
import com.draneren.smarttimetable.data.network.models.UserResponse
import com.draneren.smarttimetable.data.network.models.VerifyOTPRequest
import com.draneren.smarttimetable.security.SecurePreferences
import com.draneren.smarttimetable.update.PostUpdateSyncManager
import com.draneren.smarttimetable.util.DeviceFingerprint
import com.draneren.smarttimetable.util.ReminderLifecycle
import kotlinx.coroutines.flow.Flow

// ─── Error helpers ──────────────────────────────────────────────────────────────

/**
 * Maps HTTP / network errors to user-friendly messages.
 */
internal fun translateError(e: Exception): Exception {
    // The HttpException branch is checked first. For any other exception that is not a listed
    // java.net type, its own message is kept, with a generic fallback only when the message is
    // null.
    return when {
        // Only the listed status codes get specific text. Any other code, for example 418, becomes
        // "Request failed (418). Please try again."
        e is HttpException -> when (e.code()) {
            400 -> Exception("Invalid request. Please check your input.")
            401 -> Exception("Incorrect email or password.")
            403 -> parse403(e)
            404 -> Exception("Account not found. Please register first.")
            409 -> Exception("An account with this email already exists.")
            429 -> Exception("Too many attempts. Please wait a moment and try again.")
            500 -> Exception("Server error. Please try again in a moment.")
            // TransientServerRetry rethrows the original exception once its retries run out, so
            // exhausted 502, 503 and 504 responses from login end up with this message.
            502, 503, 504 -> Exception("Server is temporarily unavailable. Please try again in a minute.")
            else -> Exception("Request failed (${e.code()}). Please try again.")
        }
        // These connection-level exceptions are matched only when the error is not an
        // HttpException. Each gets its own message.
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
    // Reading or parsing the body can throw. Any such failure falls back to the same generic
    // suspension message as a body without the marker.
    return try {
        // The error body is read once, as a string. It can be null when the response carries no
        // body.
        val body = e.response()?.errorBody()?.string()
        // A plain substring test comes before JSON parsing, so the marker counts wherever it
        // appears in the body. A body that has the marker but is not valid JSON lands in the
        // catch.
        if (body != null && body.contains("device_limit_reached")) {
            val json = JSONObject(body)
            // The third argument is null when the key is absent. This keeps a missing limit apart
            // from a value of 0, which optInt alone could not do.
            DeviceLimitReachedException(
                title   = json.optString("title", "All slots used!"),
                message = json.optString("message", "This account's devices are all in use. Sign out on another device to free a slot."),
                if (json.has("deviceLimit")) json.optInt("deviceLimit") else null
            )
        } else {
            Exception("Access denied. Your account may be suspended.")
        }
    } catch (_: Exception) {
        Exception("Access denied. Your account may be suspended.")
    }
}

class AuthRepository(private val context: Context) {
    
    /**
     * Each repository instance builds its API service, token manager, secure preferences and
     * ownership tracker from the context it is given.
     */
    private val apiService = RetrofitClient.getApiService(context)
    private val tokenManager = TokenManager(context)
    private val securePrefs = SecurePreferences(context)
    private val localDataOwnership = LocalDataOwnership(context)
    
    /**
     * Trimming drops the stray space when one part is empty. For example, an empty manufacturer
     * with model "Pixel" gives "Pixel".
     */
    private fun deviceName(): String = "${Build.MANUFACTURER} ${Build.MODEL}".trim()
    private fun deviceLabel(): String? = securePrefs.getDeviceLabel()
    fun saveDeviceLabel(label: String) = securePrefs.saveDeviceLabel(label)
    fun getDeviceLabel(): String? = securePrefs.getDeviceLabel()
    /**
     * Produces text such as "Android 14 (SDK 34)" from the release string and the SDK level.
     */
    private fun osVersion(): String = "Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})"
    
    suspend fun registerStep1(
        email: String,
        username: String,
        password: String
    ): Result<OTPSendResponse> {
        return try {
            val request = RegisterRequest(email, username, password)
            val response = apiService.registerStep1(request)
            
            // A call succeeds only if the success flag is set and data is non-null. Otherwise the
            // failure message is the server's error, then its message, then a fixed fallback.
            if (response.success && response.data != null) {
                Result.success(response.data)
            } else {
                Result.failure(Exception(response.error ?: response.message ?: "Registration failed"))
            }
        } catch (e: Exception) {
            Result.failure(translateError(e))
        }
    }
    
    suspend fun verifyOTP(
        email: String,
        username: String,
        password: String,
        otp: String
    ): Result<OTPVerifyResponse> {
        return try {
            // Device details are gathered inside the try, so a failure while computing the
            // fingerprint also comes back as a translated Result.failure.
            val deviceId = DeviceFingerprint.compute(context)
            val deviceName = deviceName()
            val deviceLabel = deviceLabel()
            val osVersion = osVersion()
            val request = VerifyOTPRequest(email, username, password, otp, deviceId, deviceName, deviceLabel, BuildConfig.VERSION_NAME, osVersion)
            val response = apiService.verifyOTP(request)
            
            if (response.success && response.data != null) {
                val loginData = response.data
                
                // Save auth tokens via TokenManager within session boundary
                SessionBoundary.replace {
                    // Inside the boundary, reminders are cancelled and local data ownership is
                    // switched to the new user id before sync settings are refreshed and tokens
                    // and user info are stored.
                    ReminderLifecycle.cancelAll(context)
                    localDataOwnership.onAuthenticated(loginData.user.id)
                    PreferencesStore.getInstance(context).refreshSyncEnabled()
                    PostUpdateSyncManager.markAuthenticated(context)
                    tokenManager.saveNewSessionTokens(loginData.token, loginData.refreshToken)
                    tokenManager.saveUserInfo(loginData.user.id, loginData.user.email, loginData.user.username)
                    loginData
                }
                
                // The same login data returned from the boundary block is handed back to the
                // caller.
                Result.success(loginData)
            } else {
                Result.failure(Exception(response.error ?: response.message ?: "OTP verification failed"))
            }
        } catch (e: Exception) {
            Result.failure(translateError(e))
        }
    }
    
    suspend fun resendOTP(email: String, username: String? = null): Result<OTPSendResponse> {
        return try {
            val request = ResendOTPRequest(email, username)
            val response = apiService.resendOTP(request)
            
            if (response.success && response.data != null) {
                Result.success(response.data)
            } else {
                Result.failure(Exception(response.error ?: response.message ?: "Resend OTP failed"))
            }
        } catch (e: Exception) {
            Result.failure(translateError(e))
        }
    }
    
    suspend fun login(email: String, password: String): Result<OTPVerifyResponse> {
        return try {
            val deviceId = DeviceFingerprint.compute(context)
            val deviceName = deviceName()
            val deviceLabel = deviceLabel()
            val osVersion = osVersion()
            val request = LoginRequest(email, password, deviceId, deviceName, deviceLabel, BuildConfig.VERSION_NAME, osVersion)
            // Only login is wrapped in retries. A 502, 503 or 504 is retried with waits of 1.5s
            // and then 4.5s, three attempts at most. Any other error goes straight to the catch.
            val response = TransientServerRetry.withRetry {
                apiService.login(request)
            }
            
            if (response.success && response.data != null) {
                val loginData = response.data

                // Save auth tokens via TokenManager within session boundary
                SessionBoundary.replace {
                    ReminderLifecycle.cancelAll(context)
                    localDataOwnership.onAuthenticated(loginData.user.id)
                    PreferencesStore.getInstance(context).refreshSyncEnabled()
                    PostUpdateSyncManager.markAuthenticated(context)
                    tokenManager.saveNewSessionTokens(loginData.token, loginData.refreshToken)
                    tokenManager.saveUserInfo(loginData.user.id, loginData.user.email, loginData.user.username)
                    loginData
                }
                
                Result.success(loginData)
            } else {
                Result.failure(Exception(response.error ?: response.message ?: "Login failed"))
            }
        } catch (e: Exception) {
            Result.failure(translateError(e))
        }
    }
    
    /**
     * The user is read from the response's user field rather than data. The failure text falls
     * back only from the error field, not the message field.
     */
    suspend fun getCurrentUser(): Result<UserResponse> {
        return try {
            val response = apiService.getCurrentUser()
            
            if (response.success && response.user != null) {
                Result.success(response.user)
            } else {
                Result.failure(Exception(response.error ?: "Failed to get user"))
            }
        } catch (e: Exception) {
            Result.failure(translateError(e))
        }
    }
    
    // Forgot Password - Request OTP
    suspend fun forgotPassword(email: String): Result<OTPSendResponse> {
        return try {
            val request = ForgotPasswordRequest(email)
            val response = apiService.forgotPassword(request)
            
            if (response.success && response.data != null) {
                Result.success(response.data)
            } else {
                Result.failure(Exception(response.error ?: response.message ?: "Failed to send reset code"))
            }
        } catch (e: Exception) {
            Result.failure(translateError(e))
        }
    }
    
    // Reset Password - Verify OTP and set new password
    suspend fun resetPassword(email: String, otp: String, newPassword: String): Result<String> {
        return try {
            val request = ResetPasswordRequest(email, otp, newPassword)
            val response = apiService.resetPassword(request)
            
            // Reset success depends only on the flag. The returned text is the server message or a
            // default.
            if (response.success) {
                Result.success(response.message ?: "Password reset successful")
            } else {
                Result.failure(Exception(response.error ?: response.message ?: "Password reset failed"))
            }
        } catch (e: Exception) {
            Result.failure(translateError(e))
        }
    }
    
    suspend fun getToken(): String? = tokenManager.getToken()
    
    fun getTokenFlow(): Flow<String?> = tokenManager.getTokenFlow()
    
    suspend fun logout() {
        // The lease is captured before anything else. The token lookup, the server call and the
        // clearing all use it, tying them to the session that was active when logout began.
        val lease = SessionBoundary.capture()
        try {
            // With no token for this lease, the function returns early. The finally block still
            // runs, so clearAll happens anyway.
            tokenManager.getToken(lease) ?: return
            val deviceId = DeviceFingerprint.compute(context)
            // Any exception from fingerprinting or the server call is swallowed. The local logout
            // goes ahead even when the server was never reached.
            apiService.logout(LogoutRequest(deviceId), lease)
        } catch (_: Exception) {
        } finally {
            // Clearing is scoped to the captured lease rather than to whatever session is current
            // when the call ends.
            tokenManager.clearAll(lease)
        }
    }
    
    suspend fun healthCheck(): Result<String> {
        return try {
            val response = apiService.healthCheck()
            // Only the success flag decides health. Thrown errors are translated like the other
            // calls.
            if (response.success) {
                Result.success("API is healthy")
            } else {
                Result.failure(Exception("Health check failed"))
            }
        } catch (e: Exception) {
            Result.failure(translateError(e))
        }
    }
}
