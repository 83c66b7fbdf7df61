/*
 * Exports all stored profiles to a user-chosen document as one JSON object, and restores profiles
 * from such a document, reporting each outcome with a Toast. Export wraps the profiles from
 * JsonStorage with a version, a timestamp and a count. Import parses the text through
 * ProfileJsonCompatibility and lets RestoreService combine it with the stored profiles. It then
 * saves the result and repairs the last-profile preference. Both methods return a profile count on
 * success and -1 on any failure.
 */
package com.draneren.smarttimetable.util

import android.content.Context
import android.net.Uri
import android.widget.Toast
import com.draneren.smarttimetable.data.backup.RestoreResult
import com.draneren.smarttimetable.data.backup.RestoreService
import com.draneren.smarttimetable.data.local.JsonStorage
import com.draneren.smarttimetable.data.local.PreferencesStore
import com.draneren.smarttimetable.data.local.ProfileJsonCompatibility
import com.google.gson.Gson
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 完整备份工具类
 * 支持导出和导入所有Profile和课表数据
 */
class BackupUtil(private val context: Context) {

    private val gson = Gson()
    private val jsonStorage = JsonStorage(context)
    private val dateFormat = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())

    companion object {
        private const val BACKUP_VERSION = "1.0"
    }

    /**
     * Built from the current time in the yyyyMMdd_HHmmss pattern, so names in this form sort in
     * creation order.
     */
    fun suggestedBackupFileName(): String =
        "SmartTimetable_Backup_${dateFormat.format(Date())}.json"

    fun writeFullBackupToUri(uri: Uri): Int {
        return try {
            val profiles = jsonStorage.loadProfiles()

            // An empty profile list writes nothing and is reported as a failure.
            if (profiles.isEmpty()) {
                Toast.makeText(context, "No profiles to backup", Toast.LENGTH_SHORT).show()
                return -1
            }

            val backup = mapOf(
                "version" to BACKUP_VERSION,
                "timestamp" to System.currentTimeMillis(),
                "profileCount" to profiles.size,
                "profiles" to profiles
            )

            // Mode "wt" truncates an existing document, so a shorter backup leaves none of an
            // older one's trailing bytes. A null stream becomes an exception so the catch below
            // reports it.
            context.contentResolver.openOutputStream(uri, "wt")?.use { stream ->
                OutputStreamWriter(stream, Charsets.UTF_8).use { writer ->
                    BufferedWriter(writer, 8192).use { buffered ->
                        gson.toJson(backup, buffered)
                    }
                }
            } ?: throw IllegalStateException("Unable to open the selected backup file")

            Toast.makeText(context, "Backup saved: ${profiles.size} profile(s)", Toast.LENGTH_LONG).show()
            profiles.size
        } catch (e: Exception) {
            Toast.makeText(context, "Backup failed: ${e.message}", Toast.LENGTH_LONG).show()
            -1
        }
    }

    fun restoreFromUri(uri: Uri): Int {
        return try {
            val jsonString = context.contentResolver.openInputStream(uri)?.let { stream ->
                BufferedReader(InputStreamReader(stream, Charsets.UTF_8), 8192).use { it.readText() }
            } ?: throw Exception("Failed to read backup file")

            val incoming = ProfileJsonCompatibility.parseProfiles(jsonString)
            // On success the returned count is RestoreService's incoming count, not the size of
            // the list that gets saved.
            when (val result = RestoreService.restore(jsonStorage.loadProfilesStrict(), incoming)) {
                is RestoreResult.Success -> {
                    jsonStorage.saveProfiles(result.profiles)
                    // Runs after saving, so the last selected profile id is checked against the
                    // restored list.
                    PreferencesStore.getInstance(context).repairLastProfileId(result.profiles)
                    Toast.makeText(context, "Restored ${result.incomingCount} profile(s)", Toast.LENGTH_SHORT).show()
                    result.incomingCount
                }
                is RestoreResult.Failure -> {
                    Toast.makeText(context, "Restore failed: ${result.reason}", Toast.LENGTH_LONG).show()
                    -1
                }
            }
        } catch (e: Exception) {
            Toast.makeText(context, "Restore failed: ${e.message}", Toast.LENGTH_SHORT).show()
            -1
        }
    }
}
