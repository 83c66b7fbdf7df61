package com.draneren.smarttimetable.data.repository

import android.content.Context
import android.content.SharedPreferences
import com.draneren.smarttimetable.data.local.JsonStorage
import com.draneren.smarttimetable.data.local.PreferencesStore
import com.draneren.smarttimetable.data.model.ChildProfile
import com.draneren.smarttimetable.data.model.getOpenConflicts
import com.draneren.smarttimetable.data.network.ApiService
import com.draneren.smarttimetable.data.network.RetrofitClient
import com.draneren.smarttimetable.data.network.SessionBoundary
import com.draneren.smarttimetable.data.network.SessionChangedException
import com.draneren.smarttimetable.data.network.SessionLease
import com.draneren.smarttimetable.data.network.models.SyncPushRequest
import com.draneren.smarttimetable.data.network.models.SyncPushResponse
import com.draneren.smarttimetable.data.school.ClassReviewAlerts
import com.draneren.smarttimetable.data.sync.CloudSnapshotAdmission
import com.draneren.smarttimetable.data.sync.CloudSnapshotGuard
import com.draneren.smarttimetable.data.sync.CloudSnapshotRejectedException
import com.draneren.smarttimetable.data.sync.ConflictResolution
import com.draneren.smarttimetable.data.sync.SyncHealth
import com.draneren.smarttimetable.data.sync.SyncHealthReading
import com.draneren.smarttimetable.data.sync.SyncMerge
import com.draneren.smarttimetable.observability.ReliabilityContract
import com.draneren.smarttimetable.observability.ReliabilityReporter
import com.draneren.smarttimetable.security.SecurePreferences
import com.draneren.smarttimetable.util.ClassReviewNotifier
import com.draneren.smarttimetable.util.DeviceFingerprint
import com.google.gson.Gson
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.HttpException

class SyncRepository(
    private val context: Context,
    private val apiService: ApiService = RetrofitClient.getApiService(context),
    private val jsonStorage: JsonStorage = JsonStorage(context),
    private val securePrefs: SecurePreferences = SecurePreferences(context)
) {

    private val gson = Gson()
    /**
     * This opens lazily, so constructing the repository does not touch preferences.
     */
    private val syncPrefs: SharedPreferences by lazy { context.getSharedPreferences("sync", Context.MODE_PRIVATE) }

    fun isUserLoggedIn(): Boolean {
        val token = securePrefs.getToken()
        // An empty token counts as logged out.
        return token != null && token.isNotEmpty()
    }

    private fun knownVersion(): Int = syncPrefs.getInt(KEY_KNOWN_VERSION, 0)

    private fun setKnownVersion(v: Int) {
        syncPrefs.edit().putInt(KEY_KNOWN_VERSION, v).apply()
    }

    private fun notifyNewClassReviews(profiles: List<ChildProfile>) {
        try {
            val preferences = PreferencesStore.getInstance(context)
            var notified = ClassReviewAlerts.decode(preferences.classReviewsNotified())
            // Deleted profiles get no alerts. The acknowledged set is carried from one profile to
            // the next and saved once at the end. An exception partway through therefore saves
            // nothing, and the same alerts may be delivered again.
            profiles
                .filter { it.deletedAt == null }
                .forEach { profile ->
                    val pending = ClassReviewAlerts.pending(profile, notified)
                    val delivered = ClassReviewNotifier.notifyPending(
                        context,
                        profile.name,
                        pending
                    )
                    // Only what notifyPending reports as delivered is acknowledged. Undelivered
                    // items stay pending for the next merge.
                    notified = ClassReviewAlerts.forget(
                        ClassReviewAlerts.acknowledge(notified, delivered),
                        profile
                    )
                }
            preferences.saveClassReviewsNotified(ClassReviewAlerts.encode(notified))
        } catch (error: Exception) {
            ReliabilityReporter.recordException(
                "notification_failure",
                "class_review_alert",
                error,
                "warning"
            )
        }
    }

    private fun rejectSnapshot(
        rejection: CloudSnapshotAdmission.Rejected
    ): CloudSnapshotRejectedException {
        ReliabilityReporter.recordFailure(
            ReliabilityContract.EVENT_API_FAILURE,
            "profile_sync",
            rejection.reasonCode,
            "high"
        )
        return CloudSnapshotRejectedException(rejection.reasonCode)
    }

    private fun deviceId(): String {
        // The fingerprint is computed only when no device ID is stored. It is then saved, so every
        // later push sends the same ID.
        return securePrefs.getDeviceId() ?: DeviceFingerprint.compute(context).also {
            securePrefs.saveDeviceId(it)
        }
    }

    /**
     * Merges the cloud snapshot into local storage rather than replacing it. Soft-tombstone
     * merging happens in SyncMerge; we just feed the cloud snapshot through it.
     */
    suspend fun pullAndMerge(): Result<Unit> = inSession { pullAndMerge(it) }

    private suspend fun pullAndMerge(lease: SessionLease): Result<Unit> = withContext(Dispatchers.IO) {
        // withCurrent throws (aborting the merge) if the session changed, so a stale
        // pull can never write into another account's storage.
        try {
            // This empty block only checks the lease, so no request is made for a session that has
            // already changed.
            SessionBoundary.withCurrent(lease) { }
            val resp = apiService.pullSync(lease)
            if (resp.success) {
                val snapshot = when (
                    val admission = CloudSnapshotGuard.admit(resp.profiles)
                ) {
                    is CloudSnapshotAdmission.Accepted -> admission.profiles
                    is CloudSnapshotAdmission.Rejected -> return@withContext Result.failure(
                        rejectSnapshot(admission)
                    )
                }
                SessionBoundary.withCurrent(lease) {
                    // update returns the merged list. Notifications are based on that merged
                    // state, not on the raw snapshot.
                    val merged = jsonStorage.update { local ->
                        SyncMerge.mergeAccounts(local, snapshot, System.currentTimeMillis())
                    }
                    // The version is advanced only after the merge has been written. A failed
                    // merge leaves the old version, so the next sync pulls again.
                    setKnownVersion(resp.version)
                    // notifyNewClassReviews catches its own exceptions, so a notification failure
                    // does not undo or fail the merge.
                    notifyNewClassReviews(merged)
                    saveLastSyncTime()
                }
            }
            Result.success(Unit)
        } catch (e: SessionChangedException) {
            // Rethrown so that inSession turns it into a cancellation instead of a failed Result.
            throw e
        } catch (e: CancellationException) {
            // Keep coroutine cancellation semantics intact — never swallow it.
            throw e
        } catch (e: HttpException) {
            // Surface the server's error body instead of Retrofit's bare message.
            val detail = e.response()?.errorBody()?.string()?.takeIf { it.isNotBlank() }
                ?: e.message()
            Result.failure(
                SyncHttpException(
                    e.code(),
                    "Sync pull failed (HTTP ${e.code()}): $detail",
                    e
                )
            )
        } catch (e: Exception) {
            // Errors that are not HTTP errors, including storage failures during the merge, are
            // returned as failures rather than thrown.
            Result.failure(e)
        }
    }

    /**
     * Publish the account to the cloud with optimistic concurrency. On 409 (coordinated
     * write conflict) we pull + rebase (fold server state in) and retry a bounded number
     * of times, so two devices can never silently clobber each other.
     *
     * Running out of attempts is reported as a failure.
     */
    suspend fun publish(maxRetries: Int = 3): Result<Unit> = inSession { publish(it, maxRetries) }

    private suspend fun publish(lease: SessionLease, maxRetries: Int = 3): Result<Unit> =
        withContext(Dispatchers.IO) {
        // The session boundary aborts the push if the account changed mid-flight.
        try {
            var attempt = 0
            // The loop makes maxRetries + 1 push attempts in total: the default of 3 allows one
            // push plus up to three rebases. With 0 there is exactly one push and no retry. With a
            // negative value nothing is pushed, and the exhausted failure is returned straight
            // away.
            while (attempt < maxRetries + 1) {
                val (local, req) = SessionBoundary.withCurrent(lease) {
                    val local = localForSync()
                    local to SyncPushRequest(
                        baseVersion = knownVersion().takeIf { it > 0 },
                        deviceId = deviceId(),
                        profiles = local
                    )
                }
                val resp = apiService.pushSync(req, lease)
                if (resp.isSuccessful) {
                    SessionBoundary.withCurrent(lease) {
                        // A successful response with no body leaves the known version unchanged,
                        // but the fingerprint and sync time are still recorded.
                        resp.body()?.let { setKnownVersion(it.version) }
                        // The fingerprint is taken from the exact list that was pushed, not from
                        // storage read again afterwards. Edits made while the push was in flight
                        // therefore still differ from the published fingerprint and get published
                        // on the next sync.
                        setPublishedFingerprint(DeviceFingerprint.sha256(gson.toJson(local)))
                        saveLastSyncTime()
                    }
                    return@withContext Result.success(Unit)
                }
                if (resp.code() != 409) {
                    return@withContext Result.failure(
                        SyncHttpException(resp.code(), "Sync failed (HTTP ${resp.code()})")
                    )
                }
                // An error body that is missing or cannot be parsed becomes null, which sends this
                // conflict down the pull-and-merge path.
                val err = runCatching {
                    gson.fromJson(resp.errorBody()?.string(), SyncPushResponse::class.java)
                }.getOrNull()
                // The rebase path needs both a parsed body and a usable version. Server profiles
                // without a usable version are not merged here.
                val rebaseVersion = ConflictResolution.usableBaseVersion(err?.currentVersion)
                if (err != null && rebaseVersion != null) {
                    val admission = CloudSnapshotGuard.admit(err.profiles)
                    val profiles = when (admission) {
                        is CloudSnapshotAdmission.Accepted -> admission.profiles
                        is CloudSnapshotAdmission.Rejected -> return@withContext Result.failure(
                            rejectSnapshot(admission)
                        )
                    }
                    // Rebase: fold the audited server state into local, then retry with
                    // the current version as the base.
                    SessionBoundary.withCurrent(lease) {
                        jsonStorage.update { current ->
                            SyncMerge.mergeAccounts(current, profiles, System.currentTimeMillis())
                        }
                        // The server's current version is stored only after its profiles are
                        // merged. The next attempt's base then matches the data it sends.
                        setKnownVersion(rebaseVersion)
                    }
                } else {
                    // A 409 without a usable server state can't be rebased; pull and
                    // merge instead.
                    pullAndMerge(lease).onFailure { return@withContext Result.failure(it) }
                }
                // Both the rebase path and the pull path count as one attempt.
                attempt++
            }
            Result.failure(SyncConflictExhaustedException(maxRetries + 1))
        } catch (e: SessionChangedException) {
            throw e
        } catch (e: CancellationException) {
            // Never swallow coroutine cancellation.
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Cheap version poll, selective pull only when the cloud version changed, publish
     * when local data diverged from the last fingerprint we published.
     */
    suspend fun syncNow(): Result<Unit> = inSession { syncNow(it) }

    private suspend fun syncNow(lease: SessionLease): Result<Unit> = withContext(Dispatchers.IO) {
        val serverVersion = try {
            SessionBoundary.withCurrent(lease) { }
            val resp = apiService.pullSyncVersion(lease)
            if (resp.success) resp.version else null
        } catch (e: SessionChangedException) {
            throw e
        } catch (e: CancellationException) {
            // Don't swallow coroutine cancellation; let the caller's scope unwind.
            throw e
        } catch (e: Exception) {
            null // poll failed; fall back to a full pull
        }

        if (serverVersion != null) {
            // The lease is re-verified before the version read, so a stale version
            // never triggers a pull for the wrong account.
            if (SessionBoundary.withCurrent(lease) { serverVersion > knownVersion() }) {
                pullAndMerge(lease).onFailure { return@withContext Result.failure(it) }
            }
        } else {
            // Version poll unavailable: do the full pull and then publish so a server
            // whose version poll fails still converges.
            pullAndMerge(lease).onFailure { return@withContext Result.failure(it) }
            // After a full pull this publishes unconditionally and skips the fingerprint
            // comparison below.
            return@withContext publish(lease)
        }

        // The comparison runs after any pull, so changes merged from the server that differ from
        // what this device last published are pushed back.
        if (SessionBoundary.withCurrent(lease) {
                localFingerprint() != publishedFingerprint()
            }
        ) publish(lease)
        else {
            SessionBoundary.withCurrent(lease) { saveLastSyncTime() }
            Result.success(Unit)
        }
    }

    /**
     * Captures the current session and binds the whole operation to it. If the session
     * changes, cancels (never swallows) so a stale sync can neither touch storage nor be
     * reported as a failure of the new session.
     */
    private suspend fun inSession(
        block: suspend (SessionLease) -> Result<Unit>
    ): Result<Unit> {
        val lease = SessionBoundary.capture()
        return try {
            // Re-check after the operation so a result from a session that has since
            // changed is not returned.
            block(lease).let { result -> SessionBoundary.withCurrent(lease) { result } }
        } catch (changed: SessionChangedException) {
            // Best-effort observability; a breadcrumb failure must never mask the
            // session change (which is what the caller's catch must observe).
            runCatching {
                ReliabilityReporter.breadcrumb(
                    "sync_session_changed",
                    "profile_sync"
                )
            }
            // The cause is kept so that callers can still tell this cancellation came from a
            // session change.
            throw CancellationException("Sync cancelled after session change").apply {
                initCause(changed)
            }
        }
    }

    /**
     * Strict loading means an unreadable local store raises an error here instead of being synced
     * or fingerprinted as empty. Tombstones are slimmed the same way for pushing and for
     * fingerprinting, so the two stay comparable.
     */
    private fun localForSync(): List<ChildProfile> =
        jsonStorage.loadProfilesStrict().map { SyncMerge.slimTombstone(it) }

    private fun localFingerprint(): String = DeviceFingerprint.sha256(gson.toJson(localForSync()))

    private fun publishedFingerprint(): String = syncPrefs.getString(KEY_PUBLISHED_FINGERPRINT, "") ?: ""

    private fun setPublishedFingerprint(value: String) {
        syncPrefs.edit().putString(KEY_PUBLISHED_FINGERPRINT, value).apply()
    }

    /**
     * Reads the local sync state: whether local data still matches the last published
     * fingerprint, the last sync time, open conflicts and the serialized size.
     */
    fun healthSnapshot(nowMillis: Long = System.currentTimeMillis()): SyncHealthReading {
        val local = localForSync()
        val json = gson.toJson(local)
        return SyncHealthReading(
            converged = DeviceFingerprint.sha256(json) == publishedFingerprint(),
            lastSyncMillis = lastSyncTimeMillis(),
            nowMillis = nowMillis,
            conflicts = local.sumOf { it.getOpenConflicts().size },
            payloadBytes = json.toByteArray().size
        )
    }

    /**
     * Reports sync health as a breadcrumb and raises alerts, each at most once a day.
     */
    fun reportHealth(nowMillis: Long = System.currentTimeMillis()) {
        // healthSnapshot reads storage strictly and can throw; any such error skips this whole
        // report.
        try {
            val reading = healthSnapshot(nowMillis)
            ReliabilityReporter.breadcrumb(
                SyncHealth.BREADCRUMB,
                "profile_sync",
                mapOf(
                    "outcome" to SyncHealth.outcome(reading.converged),
                    "state" to SyncHealth.worstState(reading)
                )
            )
            SyncHealth.alerts(reading)
                .filter { alertAllowedNow(it.reasonCode, nowMillis) }
                .forEach { alert ->
                    ReliabilityReporter.recordFailure(
                        ReliabilityContract.EVENT_BACKGROUND_FAILURE,
                        "profile_sync",
                        alert.reasonCode,
                        alert.severity,
                        mapOf("state" to alert.state)
                    )
                }
        } catch (_: Exception) {
            // observability must not disturb sync
        }
    }

    private fun alertAllowedNow(reasonCode: String, nowMillis: Long): Boolean {
        val key = KEY_ALERT_PREFIX + reasonCode
        val lastReportedAt = syncPrefs.getLong(key, 0L)
        // Zero means this alert was never reported. A stored time later than now, for example
        // after the clock moved back, falls outside 1..nowMillis and does not suppress the alert.
        // A report made 23 hours ago suppresses it; one made 24 hours ago does not.
        if (lastReportedAt in 1..nowMillis && nowMillis - lastReportedAt < TimeUnit.DAYS.toMillis(1L)) {
            return false
        }
        // The timestamp is stored when the alert is allowed, before it is recorded. If recording
        // then throws, the alert is still suppressed for a day.
        syncPrefs.edit().putLong(key, nowMillis).apply()
        return true
    }

    fun lastSyncTimeMillis(): Long = syncPrefs.getLong(KEY_LAST_SYNC_TIME, 0L)

    private fun saveLastSyncTime() {
        syncPrefs.edit().putLong(KEY_LAST_SYNC_TIME, System.currentTimeMillis()).apply()
    }

    private companion object {
        const val KEY_KNOWN_VERSION = "known_version"
        const val KEY_PUBLISHED_FINGERPRINT = "published_fingerprint"
        const val KEY_LAST_SYNC_TIME = "last_sync_time"
        const val KEY_ALERT_PREFIX = "health_alert_at_"
    }
}
