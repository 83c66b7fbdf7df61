/*
 * Moves profiles and day timetables in and out of the app. The profile JSON and iCalendar exports
 * write a file to the cache directory, wrap it in a FileProvider URI and open a share chooser. The
 * import reads a content URI, parses it with ProfileJsonCompatibility and passes the result
 * through ProfileValidation. The day export draws a PNG card on a bitmap, stores it through
 * MediaStore and shares it. All of these work through the one Context held by the class, and each
 * file or image is written before its URI is handed to the share intent.
 */
package com.draneren.smarttimetable.util

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.widget.Toast
import androidx.core.content.FileProvider
import com.draneren.smarttimetable.data.backup.ProfileValidation
import com.draneren.smarttimetable.data.local.ProfileJsonCompatibility
import com.draneren.smarttimetable.data.model.Activity
import com.draneren.smarttimetable.data.model.Category
import com.draneren.smarttimetable.data.model.ChildProfile
import com.google.gson.Gson
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

class ExportUtil(private val context: Context) {

    /**
     * Gson is used only for the JSON export; the import parses through ProfileJsonCompatibility
     * instead.
     */
    private val gson = Gson()

    // ═══════════════════════════════════════════════════════════
    //  1. PROFILE JSON EXPORT / IMPORT
    // ═══════════════════════════════════════════════════════════

    fun exportProfileAsJson(profile: ChildProfile) {
        val json = gson.toJson(profile)
        // Only spaces are replaced, so "Ana Maria" gives SmartTimetable_Ana_Maria.json, and two
        // profiles with the same name write to the same cache file, the later export replacing the
        // earlier one.
        val fileName = "SmartTimetable_${profile.name.replace(" ", "_")}.json"
        val file = File(context.cacheDir, fileName)
        file.writeText(json)

        // The authority must match a FileProvider registered for the app, and the file must lie in
        // a path that provider exposes, or getUriForFile throws.
        val uri = FileProvider.getUriForFile(
            context, "${context.packageName}.fileprovider", file
        )

        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = "application/json"
            putExtra(Intent.EXTRA_STREAM, uri)
            // Without this grant the receiving app cannot open the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // This call expects an Activity context; starting an activity from a non-Activity context
        // requires FLAG_ACTIVITY_NEW_TASK, which is not added here.
        context.startActivity(
            Intent.createChooser(shareIntent, "Share ${profile.name}'s Timetable")
        )
    }

    /**
     * Export the profile as an iCalendar (.ics) file and share it.
     * Labels are passed in already resolved; the document itself is
     * built by IcsExport.
     */
    fun exportProfileAsIcs(
        profile: ChildProfile,
        options: IcsExport.Options,
        labels: IcsExport.Labels,
        chooserTitle: String
    ) {
        // today is the local date in yyyy-MM-dd form in the device zone, while dtstamp is the
        // current instant in UTC in iCalendar's basic form ending in Z.
        val today = LocalDate.now().toString()
        val dtstamp = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'")
            .withZone(ZoneOffset.UTC)
            .format(Instant.now())

        val ics = IcsExport.build(profile, options, labels, today, dtstamp)

        val file = File(context.cacheDir, IcsExport.fileName(profile))
        file.writeText(ics)

        val uri = FileProvider.getUriForFile(
            context, "${context.packageName}.fileprovider", file
        )
        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = "text/calendar"
            putExtra(Intent.EXTRA_STREAM, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(Intent.createChooser(shareIntent, chooserTitle))
    }

    /**
     * Import one or more profiles from a file.
     * Returns the parsed profiles, or null if the file can't be opened,
     * read, parsed or fails validation.
     */
    fun importProfilesFromUri(uri: Uri): List<ChildProfile>? {
        // A failure to read or parse shows a short toast and yields null. A validation refusal
        // returns null from inside the try and never reaches the catch.
        return try {
            // A null stream ends the import with null and no toast.
            val inputStream = context.contentResolver.openInputStream(uri) ?: return null
            val reader = BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8))
            // use closes the reader, and with it the stream, even if reading throws.
            val jsonString = reader.use { it.readText() }

            val profiles = ProfileJsonCompatibility.parseProfiles(jsonString)

            // Refuse data that fails validation.
            ProfileValidation.firstProblem(profiles)?.let { problem ->
                Toast.makeText(
                    context,
                    "Import refused — the file contains invalid data ($problem)",
                    Toast.LENGTH_LONG
                ).show()
                // This is a non-local return out of the let lambda, so the whole function returns
                // null and profiles below is never reached.
                return null
            }
            // If the parsed list is empty and passes validation, it is returned empty, and
            // importProfileFromUri turns that into null through firstOrNull.
            profiles
        } catch (e: Exception) {
            // A null exception message is shown as the text "null".
            Toast.makeText(context, "Failed to import: ${e.message}", Toast.LENGTH_SHORT).show()
            null
        }
    }

    /** Single-profile convenience wrapper (first profile of a file). */
    fun importProfileFromUri(uri: Uri): ChildProfile? =
        importProfilesFromUri(uri)?.firstOrNull()

    // ═══════════════════════════════════════════════════════════
    //  2. DAY AS IMAGE — PNG timetable card
    // ═══════════════════════════════════════════════════════════

    fun exportDayAsImage(dayName: String, activities: List<Activity>) {
        val width = 1200
        val rowHeight = 140
        val headerHeight = 200
        val footerHeight = 100
        val minContentHeight = 800
        // The height grows by 140 px per row above an 800 px floor: 3 activities give 200 + 420 +
        // 100 = 720, which is raised to 800, and 6 activities give 200 + 840 + 100 = 1140.
        val totalHeight = maxOf(minContentHeight, headerHeight + activities.size * rowHeight + footerHeight)

        // At 4 bytes per pixel, a 1200 × 1140 card takes about 5.5 MB of memory.
        val bitmap = Bitmap.createBitmap(width, totalHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        // A new ARGB_8888 bitmap starts transparent, so the white fill gives the PNG an opaque
        // background.
        canvas.drawColor(Color.WHITE)

        // Paints
        val titlePaint = Paint().apply {
            color = Color.parseColor("#42A5F5")
            textSize = 60f
            isAntiAlias = true
            isFakeBoldText = true
        }
        val subtitlePaint = Paint().apply {
            color = Color.GRAY
            textSize = 34f
            isAntiAlias = true
        }
        val activityPaint = Paint().apply {
            color = Color.parseColor("#333333")
            textSize = 40f
            isAntiAlias = true
            isFakeBoldText = true
        }
        val timePaint = Paint().apply {
            color = Color.parseColor("#666666")
            textSize = 32f
            isAntiAlias = true
        }
        val tagPaint = Paint().apply {
            isAntiAlias = true
            textSize = 28f
        }
        val blockPaint = Paint().apply {
            isAntiAlias = true
        }

        // ── Day name header
        canvas.drawText(dayName, 60f, 80f, titlePaint)
        canvas.drawText("SmartTimetable  •  ${activities.size} activities", 60f, 130f, subtitlePaint)

        // ── Divider
        val dividerPaint = Paint().apply {
            color = Color.parseColor("#E0E0E0")
            strokeWidth = 3f
        }
        // The header divider sits at y = 170, 30 px above the first row.
        canvas.drawLine(60f, headerHeight - 30f, width - 60f, headerHeight - 30f, dividerPaint)

        // ── Activities
        if (activities.isEmpty()) {
            val emptyPaint = Paint().apply {
                color = Color.GRAY
                textSize = 40f
                isAntiAlias = true
            }
            // In the empty case the message baseline is at y = 350.
            canvas.drawText("No activities scheduled", 60f, (headerHeight + 150).toFloat(), emptyPaint)
        } else {
            // Rows are drawn in list order without sorting; row i starts at 200 + i × 140, so row
            // 2 starts at 480.
            activities.forEachIndexed { i, activity ->
                val y = headerHeight + (i * rowHeight).toFloat()

                // ── Left color bar (category accent)
                blockPaint.color = activity.category.color()
                blockPaint.alpha = 255
                val barY = y + 15f
                // The accent bar is 14 px wide and 110 px tall, inset 15 px from the top and
                // bottom of its 140 px row.
                val barHeight = (rowHeight - 30).toFloat()
                canvas.drawRoundRect(
                    RectF(60f, barY, 74f, barY + barHeight),
                    7f, 7f, blockPaint
                )

                // ── Time range
                val timeStr = String.format(
                    Locale.ROOT, "%02d:%02d – %02d:%02d",
                    activity.startHour, activity.startMinute,
                    activity.endHour, activity.endMinute
                )
                // The time line's baseline is 48 px into the row and the title's is 95 px, so the
                // two texts stack on the left.
                canvas.drawText(timeStr, 100f, y + 48f, timePaint)

                // ── Activity title
                canvas.drawText(activity.title, 100f, y + 95f, activityPaint)

                // ── Duration badge
                val duration = activity.durationFormatted()
                // The duration text is right-aligned to x = 1140; a 90 px wide string starts at
                // 1050.
                val durationTextWidth = timePaint.measureText(duration)
                canvas.drawText(duration, width - 60f - durationTextWidth, y + 48f, timePaint)

                // ── Category tag
                val tagText = activity.category.displayName
                // The 30 px added here is 15 px of padding on each side, which is why the text is
                // drawn 15 px inside the pill's left edge.
                val tagWidth = tagPaint.measureText(tagText) + 30f
                blockPaint.color = activity.category.color()
                // Setting the color also resets alpha, so the alpha must follow it; 40 of 255
                // gives a faint tint of the category color behind the tag.
                blockPaint.alpha = 40
                canvas.drawRoundRect(
                    RectF(width - 60f - tagWidth, y + 68f, width - 60f, y + 68f + 34f),
                    14f, 14f, blockPaint
                )
                blockPaint.alpha = 255
                tagPaint.color = activity.category.color()
                canvas.drawText(tagText, width - 60f - tagWidth + 15f, y + 95f, tagPaint)

                // ── Row divider
                dividerPaint.color = Color.parseColor("#F0F0F0")
                // The paint is recolored only after the header divider has been drawn, so the
                // header keeps #E0E0E0 while every row line uses the lighter #F0F0F0.
                canvas.drawLine(60f, y + rowHeight.toFloat(), width - 60f, y + rowHeight.toFloat(), dividerPaint)
            }
        }

        // ── Footer
        val footerPaint = Paint().apply {
            color = Color.parseColor("#BBBBBB")
            textSize = 26f
            isAntiAlias = true
        }
        // The footer baseline sits 30 px above the bottom, which on the 800 px floor can leave a
        // blank gap beneath the rows.
        canvas.drawText(
            "Generated by SmartTimetable",
            60f,
            (totalHeight - 30).toFloat(),
            footerPaint
        )

        // dayName goes into the name unchanged; saveAndShare adds the .png extension.
        saveAndShare(bitmap, "SmartTimetable_${dayName}")
    }

    // ═══════════════════════════════════════════════════════════
    //  SHARED HELPERS
    // ═══════════════════════════════════════════════════════════

    private fun saveAndShare(bitmap: Bitmap, fileName: String) {
        val contentValues = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, "$fileName.png")
            put(MediaStore.MediaColumns.MIME_TYPE, "image/png")
            // RELATIVE_PATH is a MediaStore column added in API 29, so this save path relies on
            // Android 10 or later.
            put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/SmartTimetable")
        }

        // insert returns null when the row cannot be created, which leads to the failure toast
        // below.
        val imageUri = context.contentResolver.insert(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues
        )

        if (imageUri != null) {
            // use closes the stream after compress; the quality of 100 has no effect on lossless
            // PNG.
            context.contentResolver.openOutputStream(imageUri)?.use { out ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
            }
            Toast.makeText(context, "Saved to Pictures/SmartTimetable", Toast.LENGTH_SHORT).show()

            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "image/png"
                putExtra(Intent.EXTRA_STREAM, imageUri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            context.startActivity(Intent.createChooser(shareIntent, "Share Timetable"))
        } else {
            Toast.makeText(context, "Failed to save image", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The when has no else branch, so adding a Category value will not compile until it is given a
     * color here.
     */
    private fun Category.color(): Int = when (this) {
        Category.SLEEP    -> Color.parseColor("#7EB6E6")  // Soft Blue
        Category.PLAY     -> Color.parseColor("#66BB6A")  // Fresh Green
        Category.STUDY    -> Color.parseColor("#FF9800")  // Warm Orange
        Category.MEAL     -> Color.parseColor("#FFEB3B")  // Sunny Yellow
        Category.SPORTS   -> Color.parseColor("#EF5350")  // Red
        Category.FREE     -> Color.parseColor("#AB47BC")  // Purple
        Category.SCHOOL   -> Color.parseColor("#42A5F5")  // Blue
        Category.WORK     -> Color.parseColor("#5C6BC0")  // Indigo
        Category.OTHER    -> Color.parseColor("#90A4AE")  // Neutral Grey
    }
}
