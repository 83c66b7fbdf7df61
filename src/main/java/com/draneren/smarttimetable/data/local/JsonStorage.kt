/*
 * Keeps every ChildProfile in one JSON file under the files directory, and funnels reads and
 * writes through one process-wide ReentrantLock shared by all instances. Writes go to a temp file
 * followed by a rename. saveProfile reads, stamps a revision and writes back inside update, so
 * that read-modify-write is one locked step. loadProfilesStrict reports and rethrows failures,
 * while loadProfiles turns them into an empty list.
 */
package com.draneren.smarttimetable.data.local

import android.content.Context

import com.draneren.smarttimetable.data.model.ChildProfile
import com.draneren.smarttimetable.data.sync.RevisionStamper
import com.draneren.smarttimetable.observability.ReliabilityContract
import com.draneren.smarttimetable.observability.ReliabilityReporter
import com.draneren.smarttimetable.security.SecurePreferences
import com.draneren.smarttimetable.util.DeviceFingerprint
import com.google.gson.Gson

import java.io.File
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Single local store for the complete ChildProfile set.
 */
class JsonStorage(
    private val context: Context,
    private val filesDirectory: File = context.filesDir,
    private val deviceIdProvider: (() -> String)? = null
) {
    companion object {
        /**
         * Held in the companion so separate JsonStorage instances share it; being reentrant lets
         * update and updateProfile call other locked methods while already holding it.
         */
        val PROFILE_STORE_LOCK = ReentrantLock()
    }
    private val gson = Gson()

    // Lazy — created on first use.
    private val securePrefs by lazy { SecurePreferences(context) }

    private val dataFile get() = File(filesDirectory, "smart_timetable_data.json")

    /**
     * Writes through a temp file and renames it over the data file.
     * Throws (caller must not suppress) on I/O or encoding failure.
     * Returns whether a stale "smart_timetable_data.json.tmp" file was removed.
     */
    fun saveProfiles(profiles: List<ChildProfile>): Boolean = PROFILE_STORE_LOCK.withLock {
        try {
            val target = dataFile
            val bytes = gson.toJson(profiles)
            val dir = target.parentFile
            val temp = java.io.File.createTempFile("smart_timetable_data", ".tmp", dir)
            try {
                temp.writeText(bytes)
                // When the rename fails, the same bytes are written directly to the target; the
                // finally deletes the temp file either way.
                if (!temp.renameTo(target)) target.writeText(bytes)
            } finally {
                temp.delete()
            }
            // Its result, true only if a file with this fixed name existed and was deleted, is the
            // Boolean this method returns.
            java.io.File(dir, "smart_timetable_data.json.tmp").delete()
        } catch (error: Exception) {
            ReliabilityReporter.recordException(ReliabilityContract.EVENT_STORAGE_FAILURE, "profile_storage_write", error, "critical")
            throw error
        }
    }

    /**
     * Lenient façade for UI/background consumers: corrupt or unavailable storage falls back to empty.
     * Critical decisions must use loadProfilesStrict() instead.
     */
    fun loadProfiles(): List<ChildProfile> {
        return try {
            loadProfilesStrict()
        } catch (error: Exception) {
            emptyList()
        }
    }

    /** Fail-closed storage access; never returns an empty list to hide a storage error. */
    fun loadProfilesStrict(): List<ChildProfile> = PROFILE_STORE_LOCK.withLock {
        try {
            val datafile = dataFile
            if (datafile.exists()) readProfiles(datafile) else emptyList()
        } catch (error: Exception) {
            ReliabilityReporter.recordException(ReliabilityContract.EVENT_STORAGE_FAILURE, "profile_storage_read", error, "critical")
            throw error
        }
    }

    fun update(transform: (List<ChildProfile>) -> List<ChildProfile>): List<ChildProfile> = PROFILE_STORE_LOCK.withLock {
        val updated = transform(loadProfilesStrict())
        saveProfiles(updated)
        updated
    }

    /**
     * Holds the store lock around block so several calls made inside it do not interleave with
     * other threads.
     */
    fun <T> transaction(block: () -> T): T = PROFILE_STORE_LOCK.withLock { block() }

    fun updateProfile(profileId: String, transform: (ChildProfile) -> ChildProfile?): Boolean {
        return PROFILE_STORE_LOCK.withLock {
            // A missing profile, or a transform returning null, returns false without writing
            // anything.
            val current = loadProfiles().firstOrNull { it.id == profileId } ?: return false
            val updated = transform(current) ?: return false
            saveProfile(updated)
            true
        }
    }

    fun saveProfile(profile: ChildProfile) {
        update { current ->
            val updated = current.toMutableList()
            // The stored version of the profile, or null when it is new, is passed to
            // RevisionStamper as the base for stamping.
            val existing = updated.indexOfFirst { it.id == profile.id }.takeIf { it >= 0 }?.let(updated::get)
            // Device id order: the injected provider, then the stored id, then a freshly computed
            // fingerprint that is saved for later calls.
            val device = deviceIdProvider?.invoke() ?: securePrefs.getDeviceId() ?: DeviceFingerprint.compute(context).also(securePrefs::saveDeviceId)
            val stamped = RevisionStamper.stamp(existing, profile, device, System.currentTimeMillis())
            val idx = updated.indexOfFirst { it.id == profile.id }
            if (idx >= 0) updated[idx] = stamped else updated.add(stamped)
            updated
        }
    }

    private fun readProfiles(file: File): List<ChildProfile> =
        ProfileJsonCompatibility.parseStoredProfiles(file.readText())
}
