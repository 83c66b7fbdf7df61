package com.draneren.smarttimetable.util

object StringResources {

    /**
     * Returns the localised string for [key] in the given [language].
     * Falls back to the English string, and then the key itself.
     */
    fun get(language: Language, key: String): String {
        val value = when (language) {
            Language.ENGLISH    -> englishStrings[key]
            // Only English has no second lookup; every other language falls back to the English
            // table per key.
            Language.FRENCH     -> frenchStrings[key]     ?: englishStrings[key]
            Language.SPANISH    -> spanishStrings[key]    ?: englishStrings[key]
            Language.PORTUGUESE -> portugueseStrings[key] ?: englishStrings[key]
            Language.MANDARIN   -> mandarinStrings[key]   ?: englishStrings[key]
            Language.RUSSIAN    -> russianStrings[key]    ?: englishStrings[key]
        }
        // When neither the chosen table nor English has the key, the key itself is shown, so a
        // missing translation never yields an empty label or a crash.
        return value ?: key
    }

    /**
     * The full translation map for a single language, returned as-is with no
     * English fallback: keys missing from a translated table stay absent, so a
     * caller's own inline fallback still applies for them.
     */
    fun catalog(language: Language): Map<String, String> = when (language) {
        // These are the same shared maps used by get, not copies.
        Language.ENGLISH -> englishStrings
        Language.FRENCH -> frenchStrings
        Language.SPANISH -> spanishStrings
        Language.PORTUGUESE -> portugueseStrings
        Language.MANDARIN -> mandarinStrings
        Language.RUSSIAN -> russianStrings
    }

    /**
     * Returns the display name for a category [categoryEnum] value in the given [language].
     * Looks up via the `cat_*` string keys; unknown values are returned unchanged.
     */
    fun getCategoryName(language: Language, categoryEnum: String): String {
        // Matching is case-insensitive, e.g. "sleep" and "Sleep" both give "cat_sleep", but an
        // unmatched value is returned with its original casing.
        val key = when (categoryEnum.uppercase()) {
            "SLEEP"  -> "cat_sleep"
            "PLAY"   -> "cat_play"
            "MEAL"   -> "cat_meal"
            "STUDY"  -> "cat_study"
            "WORK"   -> "cat_work"
            "FREE"   -> "cat_free"
            "SCHOOL" -> "cat_school"
            "SPORTS" -> "cat_sports"
            "OTHER"  -> "cat_other"
            else     -> return categoryEnum
        }
        return get(language, key)
    }

    // ── String tables ────────────────────────────────────────────────────────────

    // Keys that exist only in English; currently none.
    val ENGLISH_ONLY_KEYS: Set<String> = emptySet()

    /**
     * Each table is built on first use by its own language, so a session in one language never
     * builds the other translated tables, though any English fallback still builds the English
     * one.
     */
    private val englishStrings: Map<String, String> by lazy { englishStringsMap() }
    private val frenchStrings: Map<String, String> by lazy { frenchStringsMap() }
    private val spanishStrings: Map<String, String> by lazy { spanishStringsMap() }
    private val portugueseStrings: Map<String, String> by lazy { portugueseStringsMap() }
    private val mandarinStrings: Map<String, String> by lazy { mandarinStringsMap() }
    private val russianStrings: Map<String, String> by lazy { russianStringsMap() }

}
