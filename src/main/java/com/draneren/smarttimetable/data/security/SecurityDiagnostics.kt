/*
 * Builds a support diagnostic report by gathering stored account identity, the device fingerprint,
 * license and force-logout state, and device, build and network details into one ordered map,
 * which SecurityDiagnosticFormatter turns into text. The reference ID and the captured time both
 * come from the same nowMillis, so they always agree. Separate helpers sort login error messages
 * into coarse categories and spot password-reset timeouts by keyword.
 */
package com.draneren.smarttimetable.data.security

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import com.draneren.smarttimetable.BuildConfig
import com.draneren.smarttimetable.security.SecurePreferences
import com.draneren.smarttimetable.util.DeviceFingerprint
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object SecurityDiagnostics {
    const val SUPPORT_EMAIL = "feedback@support-desk.example"

    /**
     * Missing stored values become empty strings rather than nulls; build then shows blank ones as
     * "unavailable".
     */
    fun accountSnapshot(context: Context): AuthenticatedAccountSnapshot {
        val prefs = SecurePreferences(context)
        return AuthenticatedAccountSnapshot(
            userId = prefs.getUserId().orEmpty(),
            email = prefs.getUserEmail().orEmpty(),
        )
    }

    /**
     * The suppression covers packageInfo.versionCode, which is read only below API 28.
     */
    @Suppress("DEPRECATION")
    fun build(
        context: Context,
        diagnosticContext: SecurityDiagnosticContext,
        nowMillis: Long = System.currentTimeMillis(),
    ): SecurityDiagnosticReport {
        val account = accountSnapshot(context)
        val prefs = SecurePreferences(context)
        val deviceFingerprint = DeviceFingerprint.compute(context)
        // The reference ends with the same fingerprint that appears in the report body, so the two
        // can be matched.
        val referenceId = buildReferenceId(nowMillis, deviceFingerprint)

        val licenseManager = LicenseManager.getInstance(context)
        val forceLogoutManager = ForceLogoutManager.getInstance(context)
        val revocation = licenseManager.getRevocationDetails()
        // This is the manager's current snapshot and may be null, in which case the command fields
        // fall back to empty.
        val commandDetails = forceLogoutManager.commandDetails.value

        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        // linkedMapOf keeps insertion order, so lines print in exactly this order, and empty
        // values still print as "Key: ". For the command fields, values passed in
        // diagnosticContext win over the manager's stored command. An issued time or last check
        // time of 0 or less is treated as absent and becomes empty. On API 28 and above the
        // version code comes from longVersionCode.
        val formatted = SecurityDiagnosticFormatter.format(linkedMapOf(
            "Report format" to "SmartTimetable security diagnostic v1",
            "Support reference" to referenceId,
            "Captured UTC" to nowMillis.formatUtc(),
            "Security state" to diagnosticContext.state,
            "Screen message" to diagnosticContext.message,
            "Reason" to diagnosticContext.reason.orEmpty(),
            "Operation" to diagnosticContext.operation.orEmpty(),
            "Attempted account email" to diagnosticContext.attemptedAccountIdentifier.orEmpty(),
            "Attempted account user ID" to diagnosticContext.attemptedAccountUserId.orEmpty(),
            "Failure category" to diagnosticContext.failureCategory.orEmpty(),
            "HTTP status" to diagnosticContext.httpStatus?.toString().orEmpty(),
            "Command ID" to
                    (diagnosticContext.commandId ?: commandDetails?.commandId)
                        .orEmpty(),
            "Command type" to
                    (diagnosticContext.commandType ?: commandDetails?.commandType)
                        .orEmpty(),
            "Command issued UTC" to
                    (diagnosticContext.commandIssuedAt ?: commandDetails?.issuedAt)
                        ?.takeIf { it > 0L }
                        ?.formatUtc()
                        .orEmpty(),
            "Account email" to account.email.ifBlank { "unavailable" },
            "Account user ID" to account.userId.ifBlank { "unavailable" },
            "Device fingerprint" to deviceFingerprint,
            "Device" to "${Build.MANUFACTURER} ${Build.MODEL}",
            "Android" to "${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})",
            "App version" to BuildConfig.VERSION_NAME,
            "App version code" to
                    (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) packageInfo.longVersionCode
                    else packageInfo.versionCode.toLong()).toString(),
            "Build type" to BuildConfig.BUILD_TYPE,
            "Package" to context.packageName,
            "Network" to networkSummary(context),
            "Locale" to Locale.getDefault().toLanguageTag(),
            "Time zone" to TimeZone.getDefault().id,
            "Last license check UTC" to
                    licenseManager.lastCheckTime.value
                        .takeIf { it > 0L }
                        ?.formatUtc()
                        .orEmpty(),
            "Cached license revoked" to licenseManager.isLicenseRevoked().toString(),
            "Cached revoke reason" to
                    revocation.takeIf { it.isRevoked }?.reason.orEmpty(),
            "Active device count" to
                    (prefs.getActiveDeviceCount()?.toString()
                        ?: "unavailable (not yet verified by server)"),
        ))
        // The account snapshot travels beside the text, so callers can use the identity without
        // parsing the report.
        return SecurityDiagnosticReport(referenceId, account, formatted)
    }

    /**
     * Example: nowMillis 0 with deviceId "abcdef123456" gives "ST-19700101-000000-123456". A
     * deviceId shorter than six characters is used whole.
     */
    internal fun buildReferenceId(nowMillis: Long, deviceId: String): String {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe.
        // Pinning it to UTC keeps the ID independent of the device time zone.
        val formatter = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
        val timestamp = formatter.format(Date(nowMillis))
        return "ST-$timestamp-${deviceId.takeLast(6)}"
    }

    /**
     * Branches are checked top to bottom and the first hit wins. So "Server connection timed out"
     * is CONNECTIVITY, not SERVICE, and "Too many incorrect attempts" is RATE_LIMIT. Matching
     * ignores case, and an empty or unmatched message gives UNKNOWN.
     */
    fun classifyLoginFailure(message: String): String {
        val normalized = message.lowercase(Locale.US)
        return when {
            "too many" in normalized -> "RATE_LIMIT"
            "no internet" in normalized || "cannot reach" in normalized ||
                "timed out" in normalized || "connection" in normalized -> "CONNECTIVITY"
            "server" in normalized || "unavailable" in normalized ||
                "request failed" in normalized -> "SERVICE"
            "access denied" in normalized || "suspended" in normalized -> "ACCOUNT_ACCESS"
            "incorrect" in normalized || "account not found" in normalized -> "AUTHENTICATION"
            "session expired" in normalized -> "SESSION"
            "fill all" in normalized || "valid email" in normalized ||
                "invalid request" in normalized -> "VALIDATION"
            else -> "UNKNOWN"
        }
    }

    /**
     * Returns true only when the message mentions a timeout, for example "Request Timeout"; any
     * other failure returns false.
     */
    fun isPasswordResetDeliveryUnconfirmed(message: String): Boolean {
        val normalized = message.lowercase(Locale.US)
        return "timed out" in normalized || "timeout" in normalized
    }

    /**
     * Example: 0L formats as "1970-01-01T00:00:00Z". The Z is a literal, which is correct because
     * the zone is forced to UTC.
     */
    private fun Long.formatUtc(): String {
        val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
        return formatter.format(Date(this))
    }

    /**
     * Returns "unknown" when the connectivity service is missing. Returns "offline" when there is
     * no active network or its capabilities cannot be read. Otherwise it returns a pair such as
     * "wifi, validated=true".
     */
    private fun networkSummary(context: Context): String {
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE)
            as? ConnectivityManager ?: return "unknown"
        val network = connectivity.activeNetwork ?: return "offline"
        val capabilities = connectivity.getNetworkCapabilities(network)
            ?: return "offline"
        // Order matters: a network that reports both Wi-Fi and VPN transports is labeled "wifi".
        val transport = when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "vpn"
            else -> "other"
        }
        // Reports whether the system has marked this network's connectivity as validated, which
        // can be false even when a transport is present.
        val validated = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        return "$transport, validated=$validated"
    }
}
