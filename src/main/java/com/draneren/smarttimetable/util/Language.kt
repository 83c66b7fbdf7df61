/*
 * Maps each supported UI language to its language code, its display name and a Locale built from
 * that code.
 */
package com.draneren.smarttimetable.util

import java.util.Locale

/** Supported UI languages. */
enum class Language(val code: String, val displayName: String) {
    ENGLISH("en", "English"),
    FRENCH("fr", "Français"),
    SPANISH("es", "Español"),
    PORTUGUESE("pt", "Português"),
    MANDARIN("zh", "中文"),
    RUSSIAN("ru", "Русский");

    val locale: Locale = Locale.forLanguageTag(code)

    companion object {
        // An unknown or unmatched code falls back to ENGLISH.
        fun fromCode(code: String): Language =
            values().firstOrNull { it.code == code } ?: ENGLISH
    }
}
