/*
 * The download method streams a single HTTP response into a file under the app's cache on the IO
 * dispatcher. It reports progress through a callback and returns either the file or the caught
 * exception as a Result. Before any request, source may rewrite the URL so that the same path is
 * fetched from the host in RetrofitClient's base-URL system property. The cleanup method empties
 * the same directory, so it also removes files that earlier downloads returned.
 */
package com.draneren.smarttimetable.update

import android.app.Application
import com.draneren.smarttimetable.data.network.RetrofitClient
import java.io.File
import java.io.IOException
import java.net.URI
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Downloads an update APK into the cache folder that the FileProvider shares (cache/updates),
 * reporting progress as it goes. A failed or cancelled download leaves no partial file.
 */
class APKDownloader(private val application: Application) {

    /**
     * The timeouts bound connecting and each single read, not the whole transfer; a read that
     * stalls for 60 seconds throws, and download returns that as a failure.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    private val directory: File
        get() = File(application.cacheDir, DIRECTORY)

    suspend fun download(
        url: String,
        fileName: String,
        onProgress: (percent: Int, downloaded: Long, total: Long) -> Unit
    ): Result<File> = withContext(Dispatchers.IO) {
        // mkdirs creates cache/updates when it is missing, and outputStream truncates any existing
        // file of the same name, so a repeated download overwrites the previous one.
        val target = File(directory.apply { mkdirs() }, fileName)
        try {
            client.newCall(Request.Builder().url(source(url)).build()).execute().use { response ->
                if (!response.isSuccessful) throw IOException("Download failed: HTTP ${response.code}")
                val body = response.body ?: throw IOException("Download failed: empty body")
                // contentLength is -1 when the server sends no size; coercing it to 0 sends the
                // progress maths below to the 0 branch instead of dividing by a negative number.
                val total = body.contentLength().coerceAtLeast(0L)
                var downloaded = 0L
                var lastPercent = -1
                body.byteStream().use { input ->
                    target.outputStream().use { output ->
                        val buffer = ByteArray(BUFFER_SIZE)
                        while (true) {
                            // Checks for cancellation between reads, because the blocking read
                            // does not; the CancellationException it throws goes to the catch
                            // below.
                            coroutineContext.ensureActive()
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            downloaded += read
                            // Example: 3,000,000 of 12,000,000 bytes gives 25. The arithmetic
                            // stays in Long until the division, so downloaded * 100 cannot
                            // overflow for large files.
                            val percent = if (total > 0) (downloaded * 100 / total).toInt() else 0
                            // Progress is published when the percentage moves, not per buffer.
                            if (percent != lastPercent) {
                                lastPercent = percent
                                onProgress(percent, downloaded, total)
                            }
                        }
                    }
                }
                // The final report is 100 even when the size was unknown, with the byte count
                // standing in as the total; for example, 5,000 bytes read with no size reports
                // (100, 5000, 5000).
                onProgress(100, downloaded, if (total > 0) total else downloaded)
            }
            Result.success(target)
        } catch (e: Exception) {
            target.delete()
            // Cancellation is rethrown rather than wrapped, so the caller's coroutine still sees
            // itself cancelled; the partial file is already deleted either way.
            if (e is kotlinx.coroutines.CancellationException) throw e
            Result.failure(e)
        }
    }

    /**
     * The release host itself, or, with RetrofitClient's base-URL setting given, the same path on
     * that server.
     */
    private fun source(url: String): String =
        System.getProperty(RetrofitClient.BASE_URL_PROPERTY)?.let { it.trimEnd('/') + URI(url).rawPath } ?: url

    /** Deletes every downloaded APK. */
    fun cleanup() {
        // listFiles returns null when the directory does not exist yet, and then nothing is
        // deleted.
        directory.listFiles()?.forEach { it.delete() }
    }

    private companion object {
        const val DIRECTORY = "updates"
        const val BUFFER_SIZE = 8 * 1024
    }
}
