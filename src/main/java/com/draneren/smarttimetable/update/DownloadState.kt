package com.draneren.smarttimetable.update

import java.io.File

/**
 * Where the in-app update download stands, as UpdateCheckViewModel publishes it and
 * UpdateCheckScreen shows it.
 */
sealed class DownloadState {
    data object Idle : DownloadState()

    /** The system setting "install unknown apps" is off for this app. */
    data object NeedsInstallPermission : DownloadState()

    /** percent is 0..100; total is 0 while the server has not said the size. */
    data class Downloading(val percent: Int, val downloaded: Long, val total: Long) : DownloadState()

    /** The file is being checked against the release's SHA-256 and version code. */
    data object Verifying : DownloadState()

    /**
     * Holds the downloaded APK.
     */
    data class ReadyToInstall(val file: File) : DownloadState()

    /**
     * canRetry defaults to true, so retrying is turned off only for errors built with false.
     */
    data class Error(val message: String, val canRetry: Boolean = true) : DownloadState()
}
