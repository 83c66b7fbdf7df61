/*
 * Holds a fixed set of help tutorials written in English and returns them translated into a chosen
 * language. Each tutorial is declared once as a property and gathered into allEnglish. Every
 * public lookup starts from all(), which maps that list through localizeTutorial. Translation
 * replaces the text with key lookups built from the tutorial id, so the English steps only decide
 * how many step keys are fetched, and the English category decides which filter key is used.
 * Nothing is cached: each call rebuilds and translates the full list again.
 */
package com.draneren.smarttimetable.ui.screens.help

import com.draneren.smarttimetable.data.model.TutorialItem
import com.draneren.smarttimetable.util.Language
import com.draneren.smarttimetable.util.StringResources

/**
 * Object properties are initialized in declaration order, so every item declared above allEnglish
 * is already set when that list is built. A new tutorial must be declared above it and also added
 * to it to be reachable through the lookups; one declared below it would still be null at that
 * point.
 */
object TutorialCatalog {

    // === Getting Started ===
    val createProfile = TutorialItem(
        id = "tutorial_create_profile",
        title = "Creating a Profile",
        description = "Set up a new child profile",
        steps = listOf(
            "1. Tap the '+ Add Profile' button on the home screen",
            "2. Enter your child's name",
            "3. Enter their age (between 3 and 99 years)",
            "4. Tap 'Save' to create the profile",
            "5. Your profile is now ready! You can start adding activities",
        ),
        icon = "👤",
        estimatedMinutes = 2,
        category = "Getting Started",
    )

    /**
     * The id is the prefix for the string keys, so these eight entries are fetched as
     * tutorial_add_activity_step_1 through tutorial_add_activity_step_8. Adding or removing an
     * entry changes which keys are requested, and StringResources should hold a key for each
     * index.
     */
    val addActivity = TutorialItem(
        id = "tutorial_add_activity",
        title = "Adding Activities",
        description = "Create scheduled activities for your profile",
        steps = listOf(
            "1. Select a profile and tap the '+' button",
            "2. Enter the activity name (e.g., 'Breakfast', 'Math Class')",
            "3. Set the start time by tapping the start time field",
            "4. Set the end time",
            "5. Choose a category (School, Sleep, Meals, Exercise, etc.)",
            "6. Add any notes or special instructions (optional)",
            "7. Tap 'Save' to add the activity",
            "8. View your activity in the weekly or daily view",
        ),
        icon = "⏱️",
        estimatedMinutes = 3,
        category = "Getting Started",
    )

    /**
     * There are seven entries, so localization requests only the step keys 1 to 7 for this id.
     */
    val parentPin = TutorialItem(
        id = "tutorial_parent_pin",
        title = "Setting Up Parent PIN",
        description = "Protect your schedules with a parental lock",
        steps = listOf(
            "1. Go to Settings ⚙️",
            "2. Find 'Parent Lock' option",
            "3. Tap 'Set PIN'",
            "4. Enter a 6-digit PIN (avoid obvious patterns like 123456)",
            "5. Re-enter the PIN to confirm",
            "6. Your schedule is now protected!",
            "7. Kids can view but need the PIN to edit",
        ),
        icon = "🔒",
        estimatedMinutes = 2,
        category = "Getting Started",
    )

    /**
     * The "Tip" line is an ordinary list entry, so it is localized as
     * tutorial_manage_profiles_step_8 rather than through a separate tip key.
     */
    val manageProfiles = TutorialItem(
        id = "tutorial_manage_profiles",
        title = "Manage Multiple Profiles",
        description = "Create and manage profiles for multiple children",
        steps = listOf(
            "1. On the home screen, see list of all profiles",
            "2. Tap a profile to view its schedule",
            "3. Tap '+' to add a new profile",
            "4. Long-press a profile to edit or delete it",
            "5. Each profile has separate activities and settings",
            "6. You can customize schedules per child",
            "7. Share a PIN for secure editing",
            "Tip: Great for families with multiple kids",
        ),
        icon = "👥",
        estimatedMinutes = 2,
        category = "Getting Started",
    )

    // === Core Features ===
    val recurringActivities = TutorialItem(
        id = "tutorial_recurring_activities",
        title = "Repeating Activities",
        description = "Set up activities that repeat multiple times a week",
        steps = listOf(
            "1. When adding an activity, look for 'Recurring' option",
            "2. Tap to enable recurring",
            "3. Select which days of the week it repeats (Mon-Sun)",
            "4. The same time will apply to all selected days",
            "5. Tap 'Save'",
            "6. The activity will now appear on all selected days",
            "7. You can edit one instance or change the whole series",
            "Tip: Great for activities like 'School' or 'Bedtime'",
        ),
        icon = "🔄",
        estimatedMinutes = 3,
        category = "Core Features",
    )

    /**
     * This item is declared before dailyView but placed after it in allEnglish. That list, not
     * declaration order, sets the order that all() returns.
     */
    val runningLate = TutorialItem(
        id = "tutorial_running_late",
        title = "Running Late Feature",
        description = "Shift all remaining activities by a set amount of time",
        steps = listOf(
            "1. Go to the Daily view for today",
            "2. Find the 'Running Late' option (lightning bolt icon)",
            "3. Tap to open the delay dialog",
            "4. Enter how many minutes late (e.g., 15, 30)",
            "5. All remaining activities shift forward by that time",
            "6. Reminders adjust automatically",
            "7. Tap 'Undo' if you need to reverse it",
            "Tip: Use this when you're stuck in traffic or running behind",
        ),
        icon = "⚡",
        estimatedMinutes = 2,
        category = "Core Features",
    )

    /**
     * Each indented sub-line counts as its own entry, so this item has nine steps and needs step
     * keys 1 to 9, even though only five lines carry a number.
     */
    val schoolSetup = TutorialItem(
        id = "tutorial_school_setup",
        title = "Configure School Hours",
        description = "Set up school hours for each day of the week",
        steps = listOf(
            "1. Go to Settings or tap the school icon",
            "2. Find 'School Setup'",
            "3. For each day (Monday-Sunday):",
            "   - Toggle 'School' on/off",
            "   - Set start time (when school begins)",
            "   - Set end time (when school ends)",
            "4. Different times for each day are supported",
            "5. School blocks show in your schedule",
            "Tip: Helps visualize school blocks vs. free time",
        ),
        icon = "🏫",
        estimatedMinutes = 2,
        category = "Core Features",
    )

    /**
     * The category must equal a branch in getLocalizedCategory exactly, including case and
     * spacing, to be translated; otherwise the English label passes through unchanged.
     */
    val notifications = TutorialItem(
        id = "tutorial_notifications",
        title = "Activity Reminders & Notifications",
        description = "Get notified about upcoming activities",
        steps = listOf(
            "1. Go to Settings ⚙️",
            "2. Find 'Notifications' section",
            "3. Toggle notifications on/off",
            "4. When on, you get reminders 5 minutes before",
            "5. Reminders show in notification center",
            "6. You can dismiss or snooze reminders",
            "7. Different sounds per category (future feature)",
            "Tip: Helps kids stay aware of upcoming activities",
        ),
        icon = "🔔",
        estimatedMinutes = 2,
        category = "Core Features",
    )

    /**
     * This item shares "Core Features" with four other items, so after translation they collapse
     * into one entry in getAllCategories.
     */
    val dailyView = TutorialItem(
        id = "tutorial_daily_view",
        title = "Daily Timeline View",
        description = "See detailed daily schedule with timeline",
        steps = listOf(
            "1. From weekly view, tap a day or tap 'Today' tab",
            "2. See timeline view of all activities",
            "3. Each activity shows start time, duration, category",
            "4. Real-time indicator shows current time",
            "5. Tap activity to edit or view details",
            "6. Swipe to see different days",
            "7. Current activity is highlighted",
            "Tip: Better for detailed hourly planning",
        ),
        icon = "🗓️",
        estimatedMinutes = 2,
        category = "Core Features",
    )

    // === Customization ===
    val darkMode = TutorialItem(
        id = "tutorial_dark_mode",
        title = "Dark Mode",
        description = "Enable dark mode for easier reading at night",
        steps = listOf(
            "1. Go to Settings ⚙️",
            "2. Look for 'Dark Mode' toggle",
            "3. Tap the toggle to turn on or off",
            "4. The entire app switches to dark colors",
            "5. Easy on the eyes in low-light situations",
            "6. Your preference is saved and persists",
        ),
        icon = "🌙",
        estimatedMinutes = 1,
        category = "Customization",
    )

    /**
     * Icon and estimatedMinutes are never localized, so this emoji and the value 2 appear the same
     * in every language.
     */
    val kidMode = TutorialItem(
        id = "tutorial_kid_mode",
        title = "Kid Mode",
        description = "Simplified interface that hides edit controls",
        steps = listOf(
            "1. Go to Settings ⚙️",
            "2. Find 'Kid Mode' toggle",
            "3. Tap to enable Kid Mode",
            "4. The interface becomes simplified",
            "5. Edit buttons are hidden",
            "6. Kids can view schedules but can't change them",
            "7. Parent Lock (PIN) still controls editing",
            "8. Perfect for giving kids their own device view",
        ),
        icon = "👶",
        estimatedMinutes = 2,
        category = "Customization",
    )

    // === Academic ===
    val focusTimer = TutorialItem(
        id = "tutorial_focus_timer",
        title = "Focus Timer & Study Sessions",
        description = "Use the focus timer for study sessions and break tracking",
        steps = listOf(
            "1. Tap the 'Focus' tab in the bottom navigation",
            "2. Choose study session length (5-60 minutes)",
            "3. Optionally select a subject you're studying",
            "4. Tap 'Start' to begin the countdown",
            "5. When finished, the app logs your session",
            "6. You can see a history of your study sessions",
            "7. Track which subjects you study most",
            "Tip: Use 25-minute Pomodoro sessions for best focus",
        ),
        icon = "🎯",
        estimatedMinutes = 3,
        category = "Academic",
    )

    /**
     * There are nine entries including the tip, which map to step keys 1 to 9 under
     * tutorial_academic_tracking.
     */
    val academicTracking = TutorialItem(
        id = "tutorial_academic_tracking",
        title = "Tracking Grades & Exams",
        description = "Record grades and schedule upcoming exams",
        steps = listOf(
            "1. Go to the Academics section from the main view",
            "2. Tap '+' to add a new grade",
            "3. Enter the subject (Math, English, Science, etc.)",
            "4. Enter the grade (A, B, C, D, F)",
            "5. To add an exam, use the Exam section",
            "6. Enter exam name, date, and time",
            "7. The app shows a countdown to your exam",
            "8. View your grades and exam history",
            "Tip: Helps motivate by showing academic progress",
        ),
        icon = "📚",
        estimatedMinutes = 3,
        category = "Academic",
    )

    // === Tasks ===
    val tasksAndRewards = TutorialItem(
        id = "tutorial_tasks_rewards",
        title = "Tasks & Star Rewards",
        description = "Deadlines, timers, repeats, follow-ups and star rewards",
        steps = listOf(
            "1. Open the Tasks tab in the bottom bar — the switcher at the top flips between ✅ Tasks and 🧹 Chores",
            "2. Tap '+' to create a task: name, details, and stars (1-5) as the reward",
            "3. Deadline 📅: pick a due date. The card shows a countdown chip (blue = time left, orange = 3 days or less, red ⚠ = late) and the list groups itself into Overdue / Today / This week / Later",
            "4. Reminders 🔔: with a deadline set, the phone alerts you the evening before, the morning it is due, and once more if it goes overdue",
            "5. Timer ⏱: for 'do it now' tasks (e.g. finish exercise in 2 hr) pick 30m / 1h / 2h or type custom minutes — the card counts down live and the phone rings when time is up, even if the app is closed",
            "6. Repeat 🔁: Daily, School days (follows that child's school setup) or Weekly — completing the task automatically creates the next one",
            "7. Priority: Low / Normal / High — high-priority tasks show a red ▲ in front of the title",
            "8. Swipe a task sideways to complete it; double-tap to edit; tap or hold to read the full details",
            "9. Follow-up ➜: on a completed task tap the bright arrow to chain the next step (e.g. 'Send mail to HQ' → 'Contact Mr X') — linked tasks show ↪ and you can jump along the chain in the details view",
            "10. Stars ⭐ are added on completion and count toward the child's reward goal",
            "Tip: Timers and reminders survive a phone restart or app update — they re-arm themselves automatically",
        ),
        icon = "⭐",
        estimatedMinutes = 4,
        category = "Tasks",
    )

    // === Data Management ===
    val backupAndImport = TutorialItem(
        id = "tutorial_backup_import",
        title = "Backup & Import Profiles",
        description = "Save and restore your profiles",
        steps = listOf(
            "1. Go to Settings ⚙️",
            "2. Find 'Backup & Export' option",
            "3. Tap 'Export Profile' to save a profile as JSON",
            "4. Choose a location to save the file",
            "5. To import a profile, tap 'Import Profile'",
            "6. Select a previously exported JSON file",
            "7. The profile is imported with all activities",
            "8. To import on the home screen, use the import button",
            "Tip: Backup regularly to not lose data",
        ),
        icon = "💾",
        estimatedMinutes = 3,
        category = "Data Management",
    )

    // === Advanced ===
    val statistics = TutorialItem(
        id = "tutorial_statistics",
        title = "View Statistics & Analytics",
        description = "See how time is spent across categories",
        steps = listOf(
            "1. From the weekly view, tap the 'Stats' button",
            "2. View pie chart of activities by category",
            "3. See hours spent in each category per week",
            "4. Compare how time is distributed",
            "5. Identify patterns in your schedule",
            "6. Tap 'Export' to save statistics as image",
            "7. Share your schedule statistics with others",
            "Tip: Use statistics to optimize your weekly schedule",
        ),
        icon = "📊",
        estimatedMinutes = 2,
        category = "Advanced",
    )

    /**
     * Sixteen items are grouped by category. This order is what all() returns and what getTutorial
     * searches, so if two items shared an id, only the earlier one could be found by id.
     */
    val allEnglish: List<TutorialItem> = listOf(
        // Getting Started
        createProfile, addActivity, parentPin, manageProfiles,
        // Core Features
        recurringActivities, dailyView, runningLate, schoolSetup, notifications,
        // Customization
        darkMode, kidMode,
        // Academic
        focusTimer, academicTracking,
        // Tasks
        tasksAndRewards,
        // Data Management
        backupAndImport,
        // Advanced
        statistics,
    )

    /**
     * Builds a new translated list on every call by mapping each English item. The result has the
     * same size and order as allEnglish, and nothing is kept between calls.
     */
    fun all(language: Language): List<TutorialItem> = allEnglish.map { localizeTutorial(it, language) }

    /**
     * Translates all sixteen items, then returns the first whose id matches, or null when none
     * does. The id is never localized, so the same id works in any language.
     */
    fun getTutorial(language: Language, id: String): TutorialItem? = all(language).find { it.id == id }

    /**
     * The category argument is translated before the comparison, so a caller may pass the English
     * name: "Tasks" becomes the help_filter_tasks string and matches tasksAndRewards. A name
     * outside the when list is compared as given, so passing the already-translated label also
     * finds the items.
     */
    fun getTutorialsByCategory(language: Language, category: String): List<TutorialItem> =
        all(language).filter { it.category == getLocalizedCategory(category, language) }

    /**
     * Duplicates are removed after translation, and the labels are sorted by their translated text
     * in natural String order. The order can therefore differ between languages, and the current
     * items yield at most seven labels.
     */
    fun getAllCategories(language: Language): List<String> = all(language).map { it.category }.distinct().sorted()

    // Looks up title, description and each step by "<id>_title", "<id>_desc" and "<id>_step_<n>" (n from 1)
    private fun localizeTutorial(tutorial: TutorialItem, language: Language): TutorialItem {
        // Captures the language once, so each lookup below is a one-argument call.
        val str = { key: String -> StringResources.get(language, key) }
        val titleKey = "${tutorial.id}_title"
        val descKey = "${tutorial.id}_desc"
        val localizedSteps = mutableListOf<String>()
        // Loops over the indices 1..size rather than over the step strings, so only the count of
        // English steps is used. An empty steps list gives an empty localized list, because 1..0
        // is an empty range.
        for (i in 1..tutorial.steps.size) {
            val stepKey = "${tutorial.id}_step_$i"
            // Whatever StringResources returns for the key is added as is. The English step at the
            // same position is not consulted as a fallback.
            val localizedStep = str(stepKey)
            localizedSteps.add(localizedStep)
        }
        // Id, icon and estimatedMinutes are carried over unchanged from the English item. Only the
        // text fields and the category are replaced.
        return tutorial.copy(
            title = str(titleKey),
            description = str(descKey),
            steps = localizedSteps,
            category = getLocalizedCategory(tutorial.category, language),
        )
    }

    // Unknown categories are returned unchanged
    private fun getLocalizedCategory(category: String, language: Language): String {
        // This is the same per-language lookup helper as in localizeTutorial, so category labels
        // come from the same string table as the tutorial text.
        val str = { key: String -> StringResources.get(language, key) }
        // Matching uses exact string equality against the English category names used in the items
        // above, for example "Data Management" becomes the help_filter_data_management string.
        return when (category) {
            "Academic" -> str("help_filter_academic")
            "Customization" -> str("help_filter_customization")
            "Advanced" -> str("help_filter_advanced")
            "Core Features" -> str("help_filter_core_features")
            "Tasks" -> str("help_filter_tasks")
            "Data Management" -> str("help_filter_data_management")
            "Getting Started" -> str("help_filter_getting_started")
            else -> category
        }
    }
}
