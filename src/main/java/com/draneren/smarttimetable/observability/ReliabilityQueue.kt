/*
 * Keeps reliability events as one JSON file each in a directory. enqueue filters an event by
 * fingerprint, recent rate and encoded size, writes it, then trims the directory to maxEvents
 * files. pending reads the files back in file-name order and deletes any it cannot parse. All
 * public methods lock on the same instance.
 */
package com.draneren.smarttimetable.observability

import com.google.gson.Gson
import java.io.File

class ReliabilityQueue(
    private val directory: File,
    private val gson: Gson = ReliabilityJson.gson,
    private val maxEvents: Int = 50,
    private val dedupeWindowMillis: Long = 15 * 60 * 1000L,
    private val maxEventsPerWindow: Int = 10,
    private val rateWindowMillis: Long = 60 * 1000L
) {
    @Synchronized
    fun enqueue(event: ReliabilityEvent): Boolean {
        // Any file-system or Gson exception yields false, the same result as a rejected event.
        return runCatching {
            directory.mkdirs()
            val existing = pending(Int.MAX_VALUE)
            // A queued event only matches when it is not later than the new one. With times 1000
            // and 901000 the gap is 900000, which is inside the default window, so the new event
            // is dropped.
            val duplicate = existing.any { queued ->
                queued.fingerprint == event.fingerprint &&
                    event.occurredAt - queued.occurredAt in 0..dedupeWindowMillis
            }
            if (duplicate) return@runCatching false
            // This counts queued events of any fingerprint. With the defaults, ten already in the
            // window reject the new one.
            val recentCount = existing.count { queued ->
                event.occurredAt - queued.occurredAt in 0..rateWindowMillis
            }
            if (recentCount >= maxEventsPerWindow) return@runCatching false
            val json = gson.toJson(event)
            if (json.toByteArray(Charsets.UTF_8).size > MAX_EVENT_BYTES) return@runCatching false
            val file = File(directory, "${event.occurredAt}-${event.eventId}.json")
            // Write to a hidden temp file first, then move it into place
            val tmp = File(directory, ".${file.name}.tmp")
            tmp.writeText(json, Charsets.UTF_8)
            if (!tmp.renameTo(file)) {
                file.writeText(json, Charsets.UTF_8)
                tmp.delete()
            }
            trimToLimit()
            true
        }.getOrDefault(false)
    }

    @Synchronized
    fun pending(limit: Int): List<ReliabilityEvent> {
        if (!directory.exists()) return emptyList()
        // Names start with occurredAt and are sorted as strings, not numbers. take applies only
        // after every file is parsed.
        return directory.listFiles { file -> file.extension == "json" }
            .orEmpty()
            .sortedBy { it.name }
            .mapNotNull { file ->
                runCatching {
                    val parsed = requireNotNull(
                        gson.fromJson(file.readText(Charsets.UTF_8), ReliabilityEvent::class.java)
                    )
                    require(parsed.eventId.isNotBlank() && parsed.fingerprint.isNotBlank())
                    parsed
                }.getOrElse {
                    file.delete()
                    null
                }
            }
            .take(limit)
    }

    @Synchronized
    fun remove(eventId: String) {
        directory.listFiles { file -> file.name.endsWith("-$eventId.json") }
            .orEmpty()
            .forEach { file -> file.delete() }
    }

    @Synchronized
    fun clear() {
        // This also deletes temp files.
        directory.listFiles().orEmpty().forEach { file -> file.delete() }
    }

    @Synchronized
    fun size(): Int = pending(Int.MAX_VALUE).size

    private fun trimToLimit() {
        val files = directory.listFiles { file -> file.extension == "json" }
            .orEmpty()
            .sortedBy { it.name }
        // The last maxEvents names in sort order are kept.
        files.dropLast(maxEvents).forEach { it.delete() }
    }

    private companion object {
        const val MAX_EVENT_BYTES = 24 * 1024
    }
}
