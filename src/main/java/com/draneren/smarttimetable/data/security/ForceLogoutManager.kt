/*
 * Keeps a server-issued forced-logout command for this device in SharedPreferences so that it
 * survives restarts, and publishes it to observers through three StateFlows: whether a command is
 * active, its details, and the seconds left. Construction restores any saved command and its
 * deadline. checkForceLogoutCommand polls the backend with the device fingerprint and either
 * stores the returned command or clears all state when none is reported. executeLogout saves a
 * refusal snapshot, confirms to the backend, invalidates the session and wipes the stored command.
 * Nothing here advances the countdown over time, so callers must call refreshCountdown themselves.
 */
package com.draneren.smarttimetable.data.security

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.draneren.smarttimetable.data.network.ApiClient
import com.draneren.smarttimetable.data.network.TokenManager
import com.draneren.smarttimetable.security.SecurePreferences
import com.draneren.smarttimetable.util.DeviceFingerprint
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import retrofit2.HttpException

/**
 * The constructor is private, so instances come only from getInstance, which hands it the
 * application context.
 */
class ForceLogoutManager private constructor(private val context: Context) {

    companion object {
        private const val KEY_COMMAND_ID = "logout_cmd_id"
        private const val KEY_COMMAND_TYPE = "logout_cmd_type"
        private const val KEY_COMMAND_REASON = "logout_cmd_reason"
        private const val KEY_COMMAND_ISSUED_AT = "logout_cmd_issued_at"
        private const val KEY_DEADLINE_AT = "logout_deadline_at"
        private const val KEY_GRACE_PERIOD = "logout_grace_period"
        private const val KEY_COUNTDOWN_START = "logout_countdown_start"

        /**
         * Used only when a restored command has no stored grace value.
         */
        private const val DEFAULT_GRACE_PERIOD = 60 // seconds

        @Volatile
        private var instance: ForceLogoutManager? = null

        /**
         * Double-checked locking on the volatile field means at most one instance is built.
         * Keeping the application context stops the singleton from holding on to an Activity.
         */
        fun getInstance(context: Context): ForceLogoutManager {
            return instance ?: synchronized(this) {
                instance ?: ForceLogoutManager(context.applicationContext).also {
                    instance = it
                }
            }
        }
    }

    private val prefs: SharedPreferences =
        context.getSharedPreferences("force_logout", Context.MODE_PRIVATE)
    private val refusalStore by lazy { SecurityRefusalStore(context) }
    /**
     * Property initializers run in declaration order, so this must stay below prefs, which
     * loadCommandDetails reads. The flows below are seeded from this value.
     */
    private val restoredCommand: ForceLogoutCommand? = loadCommandDetails()

    private val _hasActiveCommand = MutableStateFlow(restoredCommand != null)
    val hasActiveCommand: StateFlow<Boolean> = _hasActiveCommand

    /**
     * The countdown is computed once here, so it goes stale until refreshCountdown runs.
     */
    private val _currentCountdown = MutableStateFlow(
        restoredCommand?.let { ForceLogoutDeadlinePolicy.remainingSeconds(it.deadlineAt) } ?: 0
    )
    val currentCountdown: StateFlow<Int> = _currentCountdown

    private val _commandDetails = MutableStateFlow(restoredCommand)
    val commandDetails: StateFlow<ForceLogoutCommand?> = _commandDetails

    /**
     * Does the same state update as a command received from the network, but makes no network call
     * and writes no audit entry.
     */
    fun applyBootstrapCommand(command: ForceLogoutCommand) {
        saveCommand(command)
        _hasActiveCommand.value = true
        _commandDetails.value = command
        refreshCountdown()
    }

    /**
     * Also removes the countdown-start key, so a later restore cannot rebuild a deadline from it.
     */
    fun clearConfirmedNoCommand() {
        clearCommand()
        _hasActiveCommand.value = false
        _commandDetails.value = null
        _currentCountdown.value = 0
    }

    /**
     * Returns the new command when the server sends one, null when the server reports none, and
     * the command already held in memory on any exception, leaving stored state as it was. A 401
     * is logged only as a warning.
     */
    suspend fun checkForceLogoutCommand(): ForceLogoutCommand? {
        return try {
            val deviceHash = DeviceFingerprint.compute(context)
            val response = ApiClient.checkForceLogoutCommand(deviceHash)
            if (response != null) {
                val command = response.toManagerCommand()
                saveCommand(command)
                _hasActiveCommand.value = true
                _commandDetails.value = command
                refreshCountdown()
                logAuditEvent("FORCE_LOGOUT_COMMAND_RECEIVED", response.commandType ?: "UNKNOWN")
                command
            } else {
                clearConfirmedNoCommand()
                null
            }
        } catch (e: Exception) {
            if (e is HttpException && e.code() == 401) {
                Log.w("ForceLogoutManager", "Force logout check skipped: user is not authenticated")
            } else {
                Log.e("ForceLogoutManager", "Force logout check failed: ${e.message}")
            }
            _commandDetails.value
        }
    }

    /**
     * Returns and publishes 0 when no command is held. The nowMillis parameter lets a caller
     * compute the value against a chosen time instead of the clock.
     */
    fun refreshCountdown(nowMillis: Long = System.currentTimeMillis()): Int {
        val remaining = _commandDetails.value?.let {
            ForceLogoutDeadlinePolicy.remainingSeconds(it.deadlineAt, nowMillis)
        } ?: 0
        _currentCountdown.value = remaining
        return remaining
    }

    /**
     * Reads the in-memory flow, not prefs; after construction the two agree because every write
     * updates both.
     */
    fun getPersistedCommand(): ForceLogoutCommand? = _commandDetails.value

    /**
     * Returns early, doing nothing, when no command is held. The catch path repeats the local
     * cleanup whichever step threw, so the device still ends up logged out and the command cleared
     * even if backend confirmation fails.
     */
    suspend fun executeLogout() {
        try {
            val deviceHash = DeviceFingerprint.compute(context)
            val commandId = _commandDetails.value?.commandId ?: return

            // Save refusal data before wiping session data
            saveCompletedCommandRefusal(_commandDetails.value)

            // Confirm execution to backend
            ApiClient.confirmForceLogout(deviceHash, commandId)

            // Clear all local session data
            clearAllSessions()
            // Written only on the success path.
            logAuditEvent("FORCE_LOGOUT_EXECUTED")

            // Clear command state
            clearCommand()
            _hasActiveCommand.value = false
            _commandDetails.value = null
            _currentCountdown.value = 0
        } catch (e: Exception) {
            Log.e("ForceLogoutManager", "Force logout execution failed: ${e.message}")
            // Still persist refusal and clear session when the steps above fail
            saveCompletedCommandRefusal(_commandDetails.value)
            clearAllSessions()
            clearCommand()
            _hasActiveCommand.value = false
            _commandDetails.value = null
            _currentCountdown.value = 0
        }
    }

    /**
     * Zeroes the countdown first so observers see expiry at once. The audit entry is written even
     * when executeLogout returned early for lack of a command, because executeLogout catches its
     * own exceptions.
     */
    suspend fun logoutImmediately() {
        _currentCountdown.value = 0
        executeLogout()
        logAuditEvent("FORCE_LOGOUT_USER_IMMEDIATE")
    }

    /**
     * For example, 125 seconds gives min 2 and sec 5, so the result is "02:05". Locale.ROOT keeps
     * the digits ASCII.
     */
    fun getCountdownDisplay(): String {
        val seconds = _currentCountdown.value
        val min = seconds / 60
        val sec = seconds % 60
        return "%02d:%02d".format(Locale.ROOT, min, sec)
    }

    /**
     * Also true when no command is held, since the countdown is 0 then.
     */
    fun isCountdownExpired(): Boolean {
        return _currentCountdown.value <= 0
    }

    /**
     * formattedDate is not persisted; loadCommandDetails rebuilds it from issuedAt in the device
     * locale.
     */
    data class ForceLogoutCommand(
        val commandId: String,
        val commandType: String,
        val reason: String,
        val issuedAt: Long,
        val deadlineAt: Long,
        val gracePeriodSeconds: Int,
        val formattedDate: String
    )

    /**
     * apply() writes asynchronously. The countdown-start key and formattedDate are never written
     * here.
     */
    private fun saveCommand(command: ForceLogoutCommand) {
        prefs.edit().apply {
            putString(KEY_COMMAND_ID, command.commandId)
            putString(KEY_COMMAND_TYPE, command.commandType)
            putString(KEY_COMMAND_REASON, command.reason)
            putLong(KEY_COMMAND_ISSUED_AT, command.issuedAt)
            putLong(KEY_DEADLINE_AT, command.deadlineAt)
            putInt(KEY_GRACE_PERIOD, command.gracePeriodSeconds)
            apply()
        }
    }

    /**
     * Only a missing ID yields null; every other field falls back to a default. When the stored
     * deadline is 0 or absent, it is resolved from the countdown-start key, issuedAt and the grace
     * period, then written back so later loads reuse the same deadline.
     */
    private fun loadCommandDetails(): ForceLogoutCommand? {
        val id = prefs.getString(KEY_COMMAND_ID, null) ?: return null
        val type = prefs.getString(KEY_COMMAND_TYPE, "LOGOUT") ?: "LOGOUT"
        val reason = prefs.getString(KEY_COMMAND_REASON, "Unknown") ?: "Unknown"
        val issuedAt = prefs.getLong(KEY_COMMAND_ISSUED_AT, 0L)
        val grace = prefs.getInt(KEY_GRACE_PERIOD, DEFAULT_GRACE_PERIOD)
        val storedDeadline = prefs.getLong(KEY_DEADLINE_AT, 0L)
        val deadline = ForceLogoutDeadlinePolicy.resolveDeadline(
            storedDeadline,
            prefs.getLong(KEY_COUNTDOWN_START, 0L),
            issuedAt,
            grace
        )
        if (storedDeadline <= 0L) {
            prefs.edit().putLong(KEY_DEADLINE_AT, deadline).apply()
        }
        return ForceLogoutCommand(
            commandId = id,
            commandType = type,
            reason = reason,
            issuedAt = issuedAt,
            deadlineAt = deadline,
            gracePeriodSeconds = grace,
            formattedDate = SimpleDateFormat("MMM dd, yyyy HH:mm", Locale.getDefault())
                .format(Date(issuedAt))
        )
    }

    private fun hasCommand(): Boolean {
        return prefs.getString(KEY_COMMAND_ID, null) != null
    }

    private fun clearCommand() {
        prefs.edit().apply {
            remove(KEY_COMMAND_ID)
            remove(KEY_COMMAND_TYPE)
            remove(KEY_COMMAND_REASON)
            remove(KEY_COMMAND_ISSUED_AT)
            remove(KEY_DEADLINE_AT)
            remove(KEY_GRACE_PERIOD)
            remove(KEY_COUNTDOWN_START)
            apply()
        }
    }

    /**
     * Builds a fresh TokenManager on each call.
     */
    private suspend fun clearAllSessions() {
        TokenManager(context).invalidateSession()
    }

    /**
     * A null command saves nothing. A missing email or user ID is stored as an empty string. The
     * source is tagged with the command ID.
     */
    private fun saveCompletedCommandRefusal(command: ForceLogoutCommand?) {
        if (command == null) return
        val securePreferences = SecurePreferences(context)
        refusalStore.save(
            SecurityRefusalSnapshot(
                0,
                command.reason,
                "force-logout/${command.commandId}",
                securePreferences.getUserEmail().orEmpty(),
                securePreferences.getUserId().orEmpty(),
                System.currentTimeMillis()
            )
        )
    }

    /**
     * The entry goes to logcat only, at info level, and the fingerprint is recomputed on every
     * call.
     */
    private fun logAuditEvent(eventType: String, details: String = "") {
        val timestamp = System.currentTimeMillis()
        val deviceHash = DeviceFingerprint.compute(context)
        Log.i("AuditLog", "[$timestamp] $eventType - Device: $deviceHash | $details")
    }
}
