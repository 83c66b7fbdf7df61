package com.draneren.smarttimetable.update

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File

/**
 * Hands a verified APK to the system package installer, through the app's FileProvider.
 */
class APKInstaller(private val application: Application) {

    /** Whether the user allowed this app to install unknown apps (always true before API 26). */
    fun canInstallUnknownApps(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
            application.packageManager.canRequestPackageInstalls()

    /**
     * True when the file is an APK of this app's package with exactly the release's version code.
     */
    @Suppress("DEPRECATION")
    fun matchesRelease(file: File, versionCode: Int): Boolean {
        // This is null when the file is not a readable package archive.
        val info = application.packageManager.getPackageArchiveInfo(file.absolutePath, 0)
            ?: return false
        // From API 28, longVersionCode also carries the major version bits.
        val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode
        else info.versionCode.toLong()
        return info.packageName == application.packageName && code == versionCode.toLong()
    }

    /** Opens the system installer for the file. */
    fun install(file: File): Result<Unit> = runCatching {
        // The authority must match the provider declared in the manifest, and the file must lie
        // under a path that provider shares.
        val uri = FileProvider.getUriForFile(application, "${application.packageName}.fileprovider", file)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, APK_MIME_TYPE)
            // The read grant lets the installer open the content URI. NEW_TASK is needed because
            // this starts from the Application, not an Activity.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        application.startActivity(intent)
    }

    /** Opens this app's "install unknown apps" setting. */
    fun openInstallPermissionSettings() {
        val intent = Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${application.packageName}")
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        application.startActivity(intent)
    }

    private companion object {
        const val APK_MIME_TYPE = "application/vnd.android.package-archive"
    }
}
