/*
 * Collects opt-in reliability telemetry for the app process. initialize sets up an on-disk queue
 * under no-backup storage and a default crash handler. breadcrumb keeps a short in-memory trail of
 * recent steps. recordException, recordFailure and the crash handler all pass through record,
 * which sanitizes inputs, snapshots device state and the trail, and enqueues an event.
 * ReliabilityUploadWorker is scheduled to drain the queue through pending and remove. The trail
 * and queue are guarded by lock, and nothing is recorded until initialize has set appContext and
 * consent resolves to enabled.
 */
package com.draneren.smarttimetable.observability

import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Process
import com.draneren.smarttimetable.BuildConfig
import com.draneren.smarttimetable.work.ReliabilityUploadWorker
import java.io.File
import java.util.ArrayDeque
import java.util.UUID
import kotlin.system.exitProcess

internal object ReliabilityReporter {
    private const val PREFS = "reliability_preferences"
    private const val KEY_ENABLED = "diagnostics_enabled"
    private const val KEY_INSTALLATION_ID = "anonymous_installation_id"
    private const val MANIFEST_ENABLED = "observability_enabled"
    private const val MAX_BREADCRUMBS = 20

    private val lock = Any()
    private val breadcrumbs = ArrayDeque<ReliabilityBreadcrumb>()
    /**
     * Generated once per process load, so every event from the same process run shares this value.
     */
    private val sessionId: String = UUID.randomUUID().toString()
    private var queue: ReliabilityQueue? = null
    /**
     * Kept so that, after recording a crash, the handler can still hand it to whatever handler was
     * installed before it.
     */
    private var previousCrashHandler: Thread.UncaughtExceptionHandler? = null

    /**
     * Also serves as the initialized flag; it is volatile so the unlocked fast-path check in
     * initialize sees a value published by another thread.
     */
    @Volatile
    private var appContext: Context? = null

    fun initialize(context: Context) {
        // This is a double check. The outer test skips the lock on repeat calls, and the inner one
        // stops two racing threads from both creating a queue and installing the crash handler.
        if (appContext != null) return
        synchronized(lock) {
            if (appContext != null) return
            val applicationContext = context.applicationContext
            // Assigned before the breadcrumb call below, because breadcrumb returns early while
            // appContext is null.
            appContext = applicationContext
            queue = ReliabilityQueue(File(applicationContext.noBackupFilesDir, "reliability-v1"))
            // The queue already exists at this point, so a crash from here on can be enqueued.
            installCrashHandler()
            breadcrumb("app_process_started", "app")
            // Events left from an earlier run are sent once the app starts again. A crash, for
            // example, does not schedule its own upload.
            if (isEnabled(applicationContext) && queue?.size().orZero() > 0) {
                ReliabilityUploadWorker.schedule(applicationContext)
            }
        }
    }

    fun isEnabled(context: Context): Boolean {
        // stored is null when the user never made a choice, which leaves the decision to
        // ReliabilityConsent together with the manifest flag.
        val stored = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .takeIf { it.contains(KEY_ENABLED) }
            ?.getBoolean(KEY_ENABLED, true)
        return ReliabilityConsent.resolve(stored, manifestAllowsTelemetry(context))
    }

    fun setEnabled(context: Context, enabled: Boolean) {
        // Makes sure appContext is set so the breadcrumb below is not dropped.
        initialize(context)
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean(KEY_ENABLED, enabled).apply()
        if (enabled && manifestAllowsTelemetry(context)) {
            breadcrumb("diagnostics_enabled", "privacy", mapOf("outcome" to "enabled"))
            ReliabilityUploadWorker.schedule(context.applicationContext)
        } else {
            // Reached on opt-out, or when the manifest does not allow telemetry; held breadcrumbs
            // and queued events are discarded.
            synchronized(lock) {
                breadcrumbs.clear()
                queue?.clear()
            }
            // Removing the id means a later opt-in gets a fresh one from installationId, so new
            // events are not linked to earlier ones.
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .remove(KEY_INSTALLATION_ID).apply()
            ReliabilityUploadWorker.cancel(context.applicationContext)
        }
    }

    fun breadcrumb(
        name: String,
        feature: String,
        attributes: Map<String, String> = emptyMap(),
    ) {
        // Ignored before initialize has run or while diagnostics are off.
        val context = appContext ?: return
        if (!isEnabled(context)) return
        val crumb = ReliabilityBreadcrumb(
            name = ReliabilitySanitizer.text(name, 80),
            feature = ReliabilitySanitizer.text(feature, 80),
            occurredAt = System.currentTimeMillis(),
            attributes = ReliabilitySanitizer.attributes(attributes),
        )
        synchronized(lock) {
            // The trail is bounded: with 20 crumbs held, adding a 21st drops the oldest first.
            while (breadcrumbs.size >= MAX_BREADCRUMBS) breadcrumbs.removeFirst()
            breadcrumbs.addLast(crumb)
        }
    }

    fun recordException(
        eventType: String,
        feature: String,
        error: Throwable,
        severity: String = "high",
        attributes: Map<String, String> = emptyMap(),
    ) {
        record(
            eventType = eventType,
            feature = feature,
            exceptionClass = error::class.java.name,
            stackTrace = ReliabilitySanitizer.stackTrace(error),
            severity = severity,
            attributes = attributes,
            scheduleUpload = true,
        )
    }

    fun recordFailure(
        eventType: String,
        feature: String,
        reasonCode: String,
        severity: String = "high",
        attributes: Map<String, String> = emptyMap(),
    ) {
        // There is no throwable here, so the reason code goes in the exception-class slot, cut to
        // 120 chars. It is also added as the allowlisted reason_code attribute.
        record(
            eventType = eventType,
            feature = feature,
            exceptionClass = ReliabilitySanitizer.text(reasonCode, 120),
            stackTrace = "",
            severity = severity,
            attributes = attributes + ("reason_code" to reasonCode),
            scheduleUpload = true,
        )
    }

    /**
     * Falls back to "unknown" before initialize has run.
     */
    internal fun currentNetworkType(): String = appContext
        ?.let(::networkType)
        ?: "unknown"

    /**
     * The upload worker reads and deletes queued events through these, under the same lock that
     * record uses for enqueueing.
     */
    internal fun pending(limit: Int): List<ReliabilityEvent> =
        synchronized(lock) { queue?.pending(limit).orEmpty() }

    internal fun remove(eventId: String) = synchronized(lock) { queue?.remove(eventId) }

    internal fun hasPending(): Boolean = synchronized(lock) { queue?.size().orZero() > 0 }

    private fun record(
        eventType: String,
        feature: String,
        exceptionClass: String,
        stackTrace: String,
        severity: String,
        attributes: Map<String, String>,
        scheduleUpload: Boolean,
    ) {
        // Any failure while building or queueing the event is swallowed, so reporting never throws
        // into the caller or into the crash handler. The returns below leave record itself, since
        // runCatching is inline.
        runCatching {
            val context = appContext ?: return
            if (!isEnabled(context)) return
            val now = System.currentTimeMillis()
            val safeFeature = ReliabilitySanitizer.text(feature, 80)
            val safeEvent = ReliabilitySanitizer.text(eventType, 80)
            val safeException = ReliabilitySanitizer.text(exceptionClass, 160)
            val safeAttributes = ReliabilitySanitizer.attributes(attributes)
            // fingerprint hashes the event type, feature, exception class, first stack-trace line
            // and any status attribute, so repeats of one failure share a value while eventId is
            // unique per occurrence. storageAvailableMb divides usable bytes by 1024 twice:
            // 5,368,709,120 bytes gives 5120, clamped into Int range.
            val event = ReliabilityEvent(
                eventId = UUID.randomUUID().toString(),
                occurredAt = now,
                eventType = safeEvent,
                severity = ReliabilitySanitizer.text(severity, 20),
                feature = safeFeature,
                exceptionClass = safeException,
                stackTrace = stackTrace,
                fingerprint = ReliabilitySanitizer.fingerprint(
                    safeEvent,
                    safeFeature,
                    safeException,
                    stackTrace.lineSequence().firstOrNull().orEmpty(),
                    safeAttributes["status"].orEmpty(),
                ),
                installationId = installationId(context),
                sessionId = sessionId,
                appVersion = BuildConfig.VERSION_NAME,
                appVersionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                    context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode
                else @Suppress("DEPRECATION") context.packageManager
                    .getPackageInfo(context.packageName, 0).versionCode.toLong(),
                buildType = BuildConfig.BUILD_TYPE,
                deviceModel = ReliabilitySanitizer.text("${Build.MANUFACTURER} ${Build.MODEL}", 120),
                androidVersion = ReliabilitySanitizer.text(
                    "${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})",
                    80,
                ),
                networkType = networkType(context),
                storageAvailableMb = (context.filesDir.usableSpace / 1024 / 1024)
                    .coerceIn(0, Int.MAX_VALUE.toLong()).toInt(),
                breadcrumbs = synchronized(lock) { breadcrumbs.toList() },
                attributes = safeAttributes,
            )
            // queued is false when there is no queue or when enqueue does not report true; only a
            // true result leads to an upload being scheduled.
            val queued = synchronized(lock) { queue?.enqueue(event) == true }
            // The crash path passes scheduleUpload false, so its event waits for the check in the
            // next initialize.
            if (queued && scheduleUpload) ReliabilityUploadWorker.schedule(context)
        }
    }

    private fun Int?.orZero(): Int = this ?: 0

    private fun installCrashHandler() {
        // Prevents a second install from wrapping this handler around itself, but only when an
        // earlier handler existed.
        if (previousCrashHandler != null) return
        previousCrashHandler = Thread.getDefaultUncaughtExceptionHandler()
        // The crash is recorded first, without scheduling an upload, and then handed to the
        // earlier handler so normal crash handling still runs.
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            record(
                eventType = ReliabilityContract.EVENT_APP_CRASH,
                feature = "app",
                exceptionClass = error::class.java.name,
                stackTrace = ReliabilitySanitizer.stackTrace(error),
                severity = "critical",
                attributes = emptyMap(),
                scheduleUpload = false,
            )
            val previous = previousCrashHandler
            if (previous == null) {
                // No earlier handler to delegate to, so terminate the process ourselves.
                Process.killProcess(Process.myPid())
                exitProcess(10)
            }
            previous.uncaughtException(thread, error)
        }
    }

    private fun installationId(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Created lazily on the first event and persisted, so the id stays stable until setEnabled
        // removes it.
        return prefs.getString(KEY_INSTALLATION_ID, null) ?: UUID.randomUUID().toString()
            .also { prefs.edit().putString(KEY_INSTALLATION_ID, it).apply() }
    }

    /**
     * Telemetry is allowed only when the observability_enabled meta-data is true. A missing flag,
     * missing meta-data or a failed lookup all count as not allowed.
     */
    private fun manifestAllowsTelemetry(context: Context): Boolean = runCatching {
        context.packageManager
            .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            .metaData?.getBoolean(MANIFEST_ENABLED, false)
            ?: false
    }.getOrDefault(false)

    private fun networkType(context: Context): String {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return "unknown"
        // No active network, or no capabilities for it, gives "unknown".
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork)
            ?: return "unknown"
        return when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            // Wi-Fi is checked first, so it wins when both transports are present; any cellular
            // transport is labelled "4g".
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "4g"
            else -> "unknown"
        }
    }
}
