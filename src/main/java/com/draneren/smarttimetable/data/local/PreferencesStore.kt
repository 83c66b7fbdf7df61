package com.draneren.smarttimetable.data.local

import android.content.Context
import android.content.SharedPreferences
import com.draneren.smarttimetable.data.model.ChildProfile
import com.draneren.smarttimetable.data.profile.ProfileSelection
import com.draneren.smarttimetable.data.security.PinCredentialStore
import com.draneren.smarttimetable.data.security.PinHasher
import com.draneren.smarttimetable.data.security.PinLockout
import com.draneren.smarttimetable.data.sync.SyncEnablement
import com.draneren.smarttimetable.util.Language
import com.draneren.smarttimetable.util.NotificationSounds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Stores app-wide preferences using SharedPreferences:
 * - Dark mode (on/off).
 * - Active dark theme style ID — visual palette used when dark mode is on.
 * - Active light theme style ID — visual palette used when dark mode is off.
 * - Kid mode (on/off)
 * - Kid-mode mascot style ID ("photo" | "vector")
 * - "Reduce motion" flag.
 * - Last selected child profile ID
 * - PIN lock — the parent PIN hash lives in [PinCredentialStore]; only a
 *   "pin set" boolean is mirrored into SharedPreferences. Wrong attempts are
 *   limited through [PinLockout].
 * - Parent session lock (read-only until PIN is entered)
 * - Onboarding completion flag
 * - Editorial tutorial "seen" flags (one per tutorial ID)
 *
 * The store tracks per-launch "edit unlocked" state, defaulting to locked when a PIN exists.
 * A parent must enter the PIN to make changes. The unlock lasts until the app is closed
 * (or [lockEdit] is called).
 */
class PreferencesStore private constructor(context: Context) {

    /**
     * The application context is used so this process-wide singleton never keeps an Activity
     * alive.
     */
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val appContext: Context = context.applicationContext

    // Credential store for the parent PIN, created on first use.
    private val pinStore: PinCredentialStore by lazy { PinCredentialStore(appContext) }

    // ── Dark mode ──────────────────────────────────────────────────────────

    private val _darkMode = MutableStateFlow(prefs.getBoolean(KEY_DARK_MODE, false))
    val darkMode: StateFlow<Boolean> = _darkMode

    fun setDarkMode(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_DARK_MODE, enabled).apply()
        _darkMode.value = enabled
    }

    // ── Active theme styles ────────────────────────────────────────────────
    // Two independent preferences so each mode (light/dark) remembers its own
    // selected theme ID.

    private val _darkThemeStyleId = MutableStateFlow(
        prefs.getString(KEY_DARK_THEME_STYLE, DEFAULT_DARK_THEME_ID) ?: DEFAULT_DARK_THEME_ID
    )
    val darkThemeStyleId: StateFlow<String> = _darkThemeStyleId

    private val _lightThemeStyleId = MutableStateFlow(
        prefs.getString(KEY_LIGHT_THEME_STYLE, DEFAULT_LIGHT_THEME_ID) ?: DEFAULT_LIGHT_THEME_ID
    )
    val lightThemeStyleId: StateFlow<String> = _lightThemeStyleId

    fun setDarkThemeStyleId(id: String) {
        prefs.edit().putString(KEY_DARK_THEME_STYLE, id).apply()
        _darkThemeStyleId.value = id
    }

    fun setLightThemeStyleId(id: String) {
        prefs.edit().putString(KEY_LIGHT_THEME_STYLE, id).apply()
        _lightThemeStyleId.value = id
    }

    // ── Kid mode ───────────────────────────────────────────────────────────

    private val _kidMode = MutableStateFlow(prefs.getBoolean(KEY_KID_MODE, false))
    val kidMode: StateFlow<Boolean> = _kidMode

    fun setKidMode(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_KID_MODE, enabled).apply()
        _kidMode.value = enabled
    }

    // ── Sync & Backup ─────────────────────────────────────────────────
    private val _syncEnabled: MutableStateFlow<Boolean> by lazy {
        // Lazy, because the owner lookup needs appContext and should not run during construction.
        // The value goes stale if the owner changes, until refreshSyncEnabled or isSyncEnabled
        // reads it again.
        MutableStateFlow(readSyncEnabled())
    }

    val syncEnabled: StateFlow<Boolean> get() = _syncEnabled

    /**
     * This reads prefs and also pushes the result into the flow, so observers catch up after an
     * owner switch.
     */
    fun isSyncEnabled(): Boolean = readSyncEnabled().also { _syncEnabled.value = it }

    fun setSyncEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(syncEnabledKey(), enabled).apply()
        _syncEnabled.value = enabled
    }

    fun refreshSyncEnabled() {
        _syncEnabled.value = readSyncEnabled()
    }

    /**
     * Sync defaults to on for an owner that has never set it.
     */
    private fun readSyncEnabled(): Boolean =
        prefs.getBoolean(syncEnabledKey(), SyncEnablement.DEFAULT_ENABLED)

    /**
     * The key depends on the current data owner, so each owner keeps its own sync setting. It is
     * recomputed on every read and write, never cached.
     */
    private fun syncEnabledKey(): String =
        SyncEnablement.preferenceKey(LocalDataOwnership(appContext).currentOwner())

    // ── Kid-mode mascot style ──────────────────────────────────────────────

    private val _mascotStyleId =
        MutableStateFlow(prefs.getString(KEY_MASCOT_STYLE, MASCOT_STYLE_PHOTO) ?: MASCOT_STYLE_PHOTO)
    val mascotStyleId: StateFlow<String> = _mascotStyleId

    fun setMascotStyleId(id: String) {
        prefs.edit().putString(KEY_MASCOT_STYLE, id).apply()
        _mascotStyleId.value = id
    }

    // ── Reduce motion ──────────────────────────────────────────────────────
    //
    // Default false.

    private val _reduceMotion = MutableStateFlow(prefs.getBoolean(KEY_REDUCE_MOTION, false))
    val reduceMotion: StateFlow<Boolean> = _reduceMotion

    fun setReduceMotion(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_REDUCE_MOTION, enabled).apply()
        _reduceMotion.value = enabled
    }

    // ── Last selected child profile ────────────────────────────────────────

    fun getLastProfileId(): String = _lastProfileId.value

    private val _lastProfileId = MutableStateFlow(
        prefs.getString(KEY_LAST_PROFILE_ID, "") ?: ""
    )
    val lastProfileId: StateFlow<String> = _lastProfileId

    fun setLastProfileId(id: String) {
        // Blank IDs are removed rather than stored, so prefs never hold a blank value and the flow
        // uses "" to mean "none".
        if (id.isBlank()) {
            prefs.edit().remove(KEY_LAST_PROFILE_ID).apply()
            _lastProfileId.value = ""
        } else {
            prefs.edit().putString(KEY_LAST_PROFILE_ID, id).apply()
            _lastProfileId.value = id
        }
    }

    /**
     * Keeps UI preferences self-healing: if a child was deleted from another surface,
     * stop referencing it immediately so every reactive consumer sees the same value.
     */
    fun repairLastProfileId(profiles: List<ChildProfile>) {
        val resolved = ProfileSelection.resolve(_lastProfileId.value, profiles)
        // Writes only when the resolved ID differs, which avoids needless prefs writes and flow
        // emissions on every profile list update.
        if (resolved != _lastProfileId.value) setLastProfileId(resolved)
    }

    // ── Kid-mode mascot ────────────────────────────────────────────────────
    //
    // Whether the mascot is shown. Defaults ON for fresh installs.

    private val _mascotEnabled = MutableStateFlow(prefs.getBoolean(KEY_MASCOT_ENABLED, true))
    val mascotEnabled: StateFlow<Boolean> = _mascotEnabled

    fun setMascotEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_MASCOT_ENABLED, enabled).apply()
        _mascotEnabled.value = enabled
    }

    // ── Header emoji preference ────────────────────────────────────────────

    /** Reads the stored value; a schema marker outside the supported range makes it unreadable. */
    private fun readHeaderEmoji(): Boolean {
        // A missing value reads as false, whatever the schema marker says.
        if (!prefs.contains(KEY_HEADER_EMOJI)) return false
        val storedVersion =
            if (prefs.contains(KEY_ICON_STATE_SCHEMA)) prefs.getInt(KEY_ICON_STATE_SCHEMA, 0) else null
        // A value written before the schema marker existed (no marker) is still trusted. A marker
        // of 0 or below, or one newer than this build supports, makes the stored flag read as
        // false.
        val iconStateReadable = storedVersion == null ||
            storedVersion in 1..ICON_STATE_SCHEMA_VERSION
        return iconStateReadable && prefs.getBoolean(KEY_HEADER_EMOJI, false)
    }

    private val _headerEmoji = MutableStateFlow(readHeaderEmoji())
    val headerEmoji: StateFlow<Boolean> = _headerEmoji

    /** Persists the preference together with the current schema marker. */
    fun setHeaderEmoji(enabled: Boolean) {
        // The flag and the marker go in one editor commit, so they cannot be persisted apart.
        prefs.edit()
            .putBoolean(KEY_HEADER_EMOJI, enabled)
            .putInt(KEY_ICON_STATE_SCHEMA, ICON_STATE_SCHEMA_VERSION)
            .apply()
        _headerEmoji.value = enabled
    }

    // ── Language preference ────────────────────────────────────────────────

    private val _language = MutableStateFlow(
        Language.fromCode(prefs.getString(KEY_LANGUAGE, Language.ENGLISH.code) ?: Language.ENGLISH.code)
    )
    val language: StateFlow<Language> = _language

    fun getLanguage(): Language = _language.value

    fun setLanguage(lang: Language) {
        prefs.edit().putString(KEY_LANGUAGE, lang.code).apply()
        _language.value = lang
    }

    // ── Email management ──────────────────────────────────────────────────

    private val _parentEmail = MutableStateFlow(prefs.getString(KEY_PARENT_EMAIL, null))
    val parentEmail: StateFlow<String?> = _parentEmail

    /**
     * This reads prefs directly rather than the flow, so a value written elsewhere is still seen.
     */
    fun getParentEmail(): String? =
        prefs.getString(KEY_PARENT_EMAIL, null)

    fun setParentEmail(email: String) {
        prefs.edit().putString(KEY_PARENT_EMAIL, email).apply()
        _parentEmail.value = email
    }

    /**
     * There is no flow for this flag, so callers must re-read it.
     */
    fun isEmailVerified(): Boolean =
        prefs.getBoolean(KEY_EMAIL_VERIFIED, false)

    fun setEmailVerified(verified: Boolean) {
        prefs.edit().putBoolean(KEY_EMAIL_VERIFIED, verified).apply()
    }

    /**
     * 0 means no registration date has been stored.
     */
    fun getRegistrationDate(): Long =
        prefs.getLong(KEY_REGISTRATION_DATE, 0)

    fun setRegistrationDate(timestamp: Long) {
        prefs.edit().putLong(KEY_REGISTRATION_DATE, timestamp).apply()
    }

    // ── PIN lock ───────────────────────────────────────────────────────────
    //
    // The PIN credential itself lives in [PinCredentialStore] (hash plus
    // verification-failure counter). A lightweight "pin set" boolean is
    // mirrored into SharedPreferences so the edit lock can be seeded at
    // startup without touching the secure store.

    /** Mirrors whether a PIN is set into SharedPreferences. */
    private fun rememberPinPresence(present: Boolean) {
        prefs.edit().putBoolean(KEY_PIN_PRESENT, present).apply()
    }

    /** Checks the secure store and mirrors the result into the pin-present marker. */
    fun hasPinSet(): Boolean {
        migrateLegacyPinIfPresent()
        // Every call refreshes the pin-present marker, so the next launch seeds the edit lock from
        // the latest known state.
        return pinStore.hasPin().also(::rememberPinPresence)
    }

    /** Stores a new PIN hash and resets the verification lockout. */
    fun setPin(pin: String) {
        // The failure counter is reset with a new PIN, so a lockout earned against the old PIN
        // does not carry over. The session is unlocked because the parent has just proven
        // knowledge of the new PIN.
        pinStore.writeRecord(PinHasher.hash(pin).encode())
        pinStore.clearFailures()
        rememberPinPresence(true)
        editLockTouched = true
        _editUnlocked.value = true
    }

    /**
     * Verifies the parent PIN, honouring the lockout decided by [PinLockout]
     * (5 wrong attempts). A correct code wipes the failure counter; a record
     * whose hash needs refreshing is rewritten on success.
     */
    fun verifyPin(pin: String): PinResult {
        migrateLegacyPinIfPresent()
        val now = System.currentTimeMillis()
        // The lockout check runs before the stored record is read, so no hash comparison is made
        // while locked out. The legacy migration runs first so a plaintext-era PIN is counted and
        // checked like any other.
        when (val decision = PinLockout.decide(pinStore.failureCount(), pinStore.lastFailureAt(), now)) {
            is PinLockout.Decision.LockedOut -> return PinResult.LockedOut(decision.remainingMillis)
            PinLockout.Decision.Allowed -> Unit
        }

        val stored = pinStore.readRecord()
        // A missing or blank record reports 5 attempts left without counting a failure, so
        // repeated calls here never lead to a lockout.
        if (stored.isNullOrBlank()) {
            // No PIN to verify against (caller should have short-circuited, but fail safely).
            return PinResult.Wrong(PinLockout.MAX_ATTEMPTS)
        }

        if (!PinHasher.verify(pin, stored)) {
            pinStore.recordFailure(now)
            // The count is re-read after recording this failure. For example, with 4 earlier
            // failures this becomes 5, so 0 is reported, and the next call is expected to be
            // refused by PinLockout. The coerce keeps the number from going negative once the
            // count passes 5.
            val left = (PinLockout.MAX_ATTEMPTS - pinStore.failureCount()).coerceAtLeast(0)
            return PinResult.Wrong(left)
        }

        // PIN verified: rewrite the record if its hash needs refreshing.
        if (PinHasher.needsRehash(stored)) {
            pinStore.writeRecord(PinHasher.hash(pin).encode())
        }
        // Failures are cleared only after any rewrite, so a throw while writing leaves the counter
        // as it was.
        pinStore.clearFailures()
        editLockTouched = true
        _editUnlocked.value = true
        return PinResult.Success
    }

    /** Removes the parent PIN. */
    fun clearPin() {
        // Removing the PIN unlocks editing, matching the "no PIN, edits unlocked" rule.
        pinStore.clear()
        // Also strip any residual legacy plaintext record from older installs.
        prefs.edit().remove(KEY_PIN_HASH).apply()
        rememberPinPresence(false)
        editLockTouched = true
        _editUnlocked.value = true
    }

    /**
     * Moves a PIN hash left in plaintext SharedPreferences by older builds into
     * the secure store, then clears the plaintext key. Cheap once migrated.
     */
    private fun migrateLegacyPinIfPresent() {
        // A null value means nothing was ever stored, or it was already migrated. A blank value is
        // not adopted but is still removed, so this costs one prefs read after the first run.
        val legacy = prefs.getString(KEY_PIN_HASH, null) ?: return
        if (legacy.isNotBlank()) pinStore.adoptLegacyHash(legacy)
        prefs.edit().remove(KEY_PIN_HASH).apply()
    }

    // ── Read-only offline state ────────────────────────────────────────────

    private val _offlineReadOnly = MutableStateFlow(false)
    val offlineReadOnly: StateFlow<Boolean> = _offlineReadOnly

    /** When true, [editUnlocked] reports false regardless of the PIN session. */
    fun setOfflineReadOnly(readOnly: Boolean) {
        // This value is held in memory only, so every launch starts not read-only.
        _offlineReadOnly.value = readOnly
    }

    // ── Session PIN ────────────────────────────────────────────────────────
    //
    // Edit permission for each launch. The PIN (if any) must be verified before
    // any write operation can proceed; with no PIN set, edits are unlocked.
    //
    // [editLockTouched] records any explicit lock/unlock so the background
    // PIN-presence check can never override it.

    @Volatile
    private var editLockTouched = false

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope. The scope lives as long as
     * the singleton and is never cancelled.
     */
    private val storeScope: CoroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Whether edit operations are allowed. Combines the parent PIN session with
     * the offline read-only state — when offline-read-only is active, edits are
     * never permitted regardless of PIN status.
     *
     * Starts from the stored pin-present marker (locked when it is missing) and
     * the effective PIN presence is resolved off the main thread at init.
     */
    private val _editUnlocked = MutableStateFlow(!prefs.getBoolean(KEY_PIN_PRESENT, true))
    /**
     * Edits are allowed only while the PIN session is unlocked and offline read-only is off. The
     * flow is started eagerly with the raw unlock value, so a read of .value straight after
     * construction can be true for one tick even when read-only is already set, until combine
     * catches up.
     */
    val editUnlocked: StateFlow<Boolean> = combine(_editUnlocked, _offlineReadOnly) { unlocked, readOnly ->
        unlocked && !readOnly
    }.stateIn(storeScope, SharingStarted.Eagerly, _editUnlocked.value)

    /**
     * This runs after every property above is initialised, and after _editUnlocked and storeScope
     * in particular, since the launch reads both.
     */
    init {
        resolveEditLockOffMainThread()
    }

    private fun resolveEditLockOffMainThread() {
        // hasPinSet touches the secure store and may migrate a legacy hash, so it runs on IO. The
        // result is written back to a flow on the main-immediate scope's state.
        storeScope.launch(Dispatchers.IO) {
            // Fail closed: if reading the PIN store throws, treat a PIN as present.
            val present = runCatching { hasPinSet() }.getOrDefault(true)
            // Only unlocks, never locks: an absent PIN may lift the startup lock, but any explicit
            // lockEdit, setPin, verifyPin or clearPin that already ran wins over this late result.
            if (!present && !editLockTouched) _editUnlocked.value = true
        }
    }

    /** Lock the parent session — typically when backgrounding or on explicit lock. */
    fun lockEdit() {
        editLockTouched = true
        _editUnlocked.value = false
    }

    // ── Onboarding completion ──────────────────────────────────────────────

    private val _hasCompletedOnboarding = MutableStateFlow(
        prefs.getBoolean(KEY_ONBOARDING_COMPLETE, false)
    )
    val hasCompletedOnboarding: StateFlow<Boolean> = _hasCompletedOnboarding

    fun markOnboardingComplete() {
        prefs.edit().putBoolean(KEY_ONBOARDING_COMPLETE, true).apply()
        _hasCompletedOnboarding.value = true
    }

    // ── Editorial tutorials ────────────────────────────────────────────────
    //
    // Unlike onboarding (a single flag), dismissal is remembered per
    // tutorial ID.

    private val _tutorialsSeen = MutableStateFlow(
        prefs.getStringSet(KEY_TUTORIALS_SEEN, emptySet()) ?: emptySet()
    )
    val tutorialsSeen: StateFlow<Set<String>> = _tutorialsSeen

    /** Whether the tutorial with [tutorialId] has already been shown & dismissed. */
    fun hasTutorialBeenSeen(tutorialId: String): Boolean =
        _tutorialsSeen.value.contains(tutorialId)

    /** Marks the tutorial with [tutorialId] as seen so it isn't shown again. */
    fun markTutorialSeen(tutorialId: String) {
        // A fresh copy is built so the StateFlow sees a new set and emits. The set passed to
        // SharedPreferences must not be changed in place afterwards.
        val updated = _tutorialsSeen.value.toMutableSet().apply { add(tutorialId) }
        prefs.edit().putStringSet(KEY_TUTORIALS_SEEN, updated).apply()
        _tutorialsSeen.value = updated
    }

    /** Forgets all dismissed tutorials so every tip shows again. */
    fun resetAllTutorials() {
        prefs.edit().remove(KEY_TUTORIALS_SEEN).apply()
        _tutorialsSeen.value = emptySet()
    }

    // ── Class Review dedup ─────────────────────────────────────────────────

    fun classReviewsNotified(): Set<String> =
        prefs.getStringSet(KEY_CLASS_REVIEWS_NOTIFIED, emptySet()) ?: emptySet()

    fun saveClassReviewsNotified(entries: Set<String>) {
        prefs.edit().putStringSet(KEY_CLASS_REVIEWS_NOTIFIED, entries).apply()
    }

    // ── Notification sound preference ──────────────────────────────────────

    private val _reminderSoundId = MutableStateFlow(
        prefs.getString(KEY_REMINDER_SOUND, NotificationSounds.DEFAULT_ID) ?: NotificationSounds.DEFAULT_ID
    )
    val reminderSoundId: StateFlow<String> = _reminderSoundId

    fun setReminderSoundId(id: String) {
        prefs.edit().putString(KEY_REMINDER_SOUND, id).apply()
        _reminderSoundId.value = id
    }

    // ── Alert style preference ──────────────────────────────────────────────

    private val _reminderAlertStyle = MutableStateFlow(
        prefs.getString(KEY_REMINDER_ALERT_STYLE, "notification") ?: "notification"
    )
    val reminderAlertStyle: StateFlow<String> = _reminderAlertStyle

    fun setReminderAlertStyle(id: String) {
        prefs.edit().putString(KEY_REMINDER_ALERT_STYLE, id).apply()
        _reminderAlertStyle.value = id
    }

    // ── Per-category sound preferences ──────────────────────────────────────

    fun getSoundForCategory(categoryName: String): String =
        prefs.getString("sound_$categoryName", "default") ?: "default"

    fun setSoundForCategory(categoryName: String, sound: String) {
        prefs.edit().putString("sound_$categoryName", sound).apply()
    }

    /**
     * Result of [verifyPin]. Sealed so the UI can react to each outcome distinctly
     * instead of inspecting sentinel values.
     */
    sealed interface PinResult {
        /** PIN is correct; the session is now unlocked. */
        data object Success : PinResult

        /** PIN is incorrect; [attemptsLeftBeforeLockout] further tries before a lockout. */
        data class Wrong(val attemptsLeftBeforeLockout: Int) : PinResult

        /** Too many wrong attempts; entry is blocked for [remainingMillis]. */
        data class LockedOut(val remainingMillis: Long) : PinResult
    }

    companion object {
        @Volatile private var INSTANCE: PreferencesStore? = null

        /**
         * Double-checked locking on the volatile INSTANCE ensures at most one store, and so one
         * startup PIN check, per process.
         */
        fun getInstance(context: Context): PreferencesStore =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: PreferencesStore(context).also { INSTANCE = it }
            }

        private const val PREFS_NAME = "smart_timetable_prefs"
        // KEY_PIN_HASH is retained ONLY to migrate (and then purge) a legacy
        // plaintext PIN from older builds. New PINs never write it.
        private const val KEY_PIN_HASH = "pin_hash"
        // "A PIN is set" boolean mirrored out of secure storage.
        private const val KEY_PIN_PRESENT = "pin_present"
        private const val KEY_ONBOARDING_COMPLETE = "onboarding_complete"
        // Set of tutorial IDs that have been shown and dismissed.
        private const val KEY_TUTORIALS_SEEN = "tutorials_seen"
        // Schema marker written alongside header_emoji.
        private const val KEY_ICON_STATE_SCHEMA = "icon_state_schema_version"
        /**
         * A stored header-emoji flag is readable only when its marker lies in 1..this value. Raise
         * this number when the stored format changes.
         */
        const val ICON_STATE_SCHEMA_VERSION = 1
        private const val KEY_LANGUAGE = "language"
        // Theme-style keys.
        private const val KEY_DARK_THEME_STYLE = "dark_theme_style"
        private const val KEY_LIGHT_THEME_STYLE = "light_theme_style"
        private const val KEY_DARK_MODE = "dark_mode"
        const val DEFAULT_DARK_THEME_ID = "classic"
        const val DEFAULT_LIGHT_THEME_ID = "classic_light"
        private const val KEY_CLASS_REVIEWS_NOTIFIED = "class_reviews_notified"
        private const val KEY_REMINDER_SOUND = "reminder_sound"
        private const val KEY_REMINDER_ALERT_STYLE = "reminder_alert_style"
        private const val KEY_KID_MODE = "kid_mode"
        private const val KEY_HEADER_EMOJI = "header_emoji"
        private const val KEY_MASCOT_STYLE = "mascot_style"
        const val MASCOT_STYLE_PHOTO = "photo"
        const val MASCOT_STYLE_VECTOR = "vector"
        private const val KEY_REDUCE_MOTION = "reduce_motion"
        private const val KEY_LAST_PROFILE_ID = "last_profile_id"
        private const val KEY_MASCOT_ENABLED = "mascot_enabled"
        private const val KEY_PARENT_EMAIL = "parent_email"
        private const val KEY_EMAIL_VERIFIED = "email_verified"
        private const val KEY_REGISTRATION_DATE = "registration_date"
    }
}
