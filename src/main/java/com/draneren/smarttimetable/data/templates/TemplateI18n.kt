/*
 * Turns the English text of the built-in templates (group names, template names, descriptions,
 * activity and subject names) into display text for a chosen UI language, and builds localized
 * age-range and short duration labels. Each function first looks up localized text through
 * StringResources.get with the given language, then combines it with the input. The only shared
 * state is the read-only keyMap, so calls need no setup and can come in any order.
 */
package com.draneren.smarttimetable.data.templates

import com.draneren.smarttimetable.util.Language
import com.draneren.smarttimetable.util.StringResources

/**
 * Runtime translation of the built-in template data into the given UI
 * language. The English strings are the lookup keys; this maps them to a
 * localized display string via [StringResources].
 *
 * Text that is not in [keyMap] is returned unchanged.
 */
object TemplateI18n {

    /** English display/identity string → StringResources key. */
    private val keyMap: Map<String, String> = mapOf(
        // groups
        "Morning" to "tpl_group_morning",
        "Study" to "tpl_group_study",
        "Evening" to "tpl_group_evening",
        "Weekend" to "tpl_group_weekend",
        "Special" to "tpl_group_special",
        // template names
        "School Morning" to "tpl_school_morning_name",
        "Toddler Day" to "tpl_toddler_day_name",
        "Homework Focus" to "tpl_homework_focus_name",
        "Teen Study Day" to "tpl_teen_study_name",
        "Exam Preparation" to "tpl_exam_prep_name",
        "After School" to "tpl_after_school_name",
        "Bedtime Routine" to "tpl_bedtime_name",
        "Active Weekend" to "tpl_active_weekend_name",
        "Sunday Family Day" to "tpl_sunday_family_name",
        "Balanced Full Day" to "tpl_balanced_day_name",
        "Summer Holiday" to "tpl_summer_name",
        "Sports Training Day" to "tpl_sports_training_name",
        // descriptions
        "Get your child ready and off to school with a calm, structured morning." to "tpl_school_morning_desc",
        "A gentle, age-appropriate routine for little ones with play, learning and naps." to "tpl_toddler_day_desc",
        "Structured study blocks with short breaks. Great for building homework habits." to "tpl_homework_focus_desc",
        "Intensive study schedule for teenagers with exercise breaks to stay sharp." to "tpl_teen_study_desc",
        "Heavy revision day with strategic breaks. Use during exam season." to "tpl_exam_prep_desc",
        "Balanced afternoon with lunch, homework, play and snack time." to "tpl_after_school_desc",
        "Wind down with dinner, bath and a bedtime story. Builds healthy sleep habits." to "tpl_bedtime_desc",
        "Sports, outdoor play and fun. Keep kids active and energised on weekends." to "tpl_active_weekend_desc",
        "A relaxed Sunday with church, family time and outdoor play." to "tpl_sunday_family_desc",
        "A complete day from wake-up to bedtime. The perfect starting point for any child." to "tpl_balanced_day_desc",
        "Keep structure during holidays with fun activities, reading and sport." to "tpl_summer_desc",
        "For young athletes: structured training with nutrition and recovery." to "tpl_sports_training_desc",
        // activity names
        "Wake Up & Get Ready" to "tpl_act_wake_up_get_ready",
        "Breakfast" to "tpl_act_breakfast",
        "Pack Bag & Shoes" to "tpl_act_pack_bag_shoes",
        "Travel to School" to "tpl_act_travel_to_school",
        "School" to "tpl_act_school",
        "Wake Up" to "tpl_act_wake_up",
        "Play Time" to "tpl_act_play_time",
        "Snack" to "tpl_act_snack",
        "Learning Activity" to "tpl_act_learning",
        "Outdoor Play" to "tpl_act_outdoor_play",
        "Lunch" to "tpl_act_lunch",
        "Nap Time" to "tpl_act_nap_time",
        "Maths" to "tpl_act_maths",
        "Break" to "tpl_act_break",
        "English" to "tpl_act_english",
        "Science" to "tpl_act_science",
        "Study Block 1" to "tpl_act_study_block_1",
        "Study Block 2" to "tpl_act_study_block_2",
        "Study Block 3" to "tpl_act_study_block_3",
        "Exercise" to "tpl_act_exercise",
        "Free Time" to "tpl_act_free_time",
        "Study – Main Subject" to "tpl_act_study_main",
        "Study – Second Subject" to "tpl_act_study_second",
        "Snack & Stretch" to "tpl_act_snack_stretch",
        "Practice Problems" to "tpl_act_practice_problems",
        "Lunch & Rest" to "tpl_act_lunch_rest",
        "Review & Revision" to "tpl_act_review_revision",
        "Walk / Fresh Air" to "tpl_act_walk_fresh_air",
        "Rest & Free Time" to "tpl_act_rest_free_time",
        "Homework" to "tpl_act_homework",
        "Dinner" to "tpl_act_dinner",
        "Bath & Hygiene" to "tpl_act_bath_hygiene",
        "Story Time" to "tpl_act_story_time",
        "Sleep" to "tpl_act_sleep",
        "Sports / Training" to "tpl_act_sports_training",
        "Snack Break" to "tpl_act_snack_break",
        "Free Play" to "tpl_act_free_play",
        "Creative Time" to "tpl_act_creative_time",
        "Swimming / Cycling" to "tpl_act_swimming_cycling",
        "Church / Prayer" to "tpl_act_church_prayer",
        "Family Time" to "tpl_act_family_time",
        "Rest" to "tpl_act_rest",
        "Get Ready for Bed" to "tpl_act_get_ready_bed",
        "Reading / Learning" to "tpl_act_reading_learning",
        "Swimming / Sports" to "tpl_act_swimming_sports",
        "Creative Activity" to "tpl_act_creative_activity",
        "Play with Friends" to "tpl_act_play_friends",
        "Wake Up & Stretch" to "tpl_act_wake_stretch",
        "Morning Training" to "tpl_act_morning_training",
        "Cool Down & Shower" to "tpl_act_cool_down_shower",
        "School / Study" to "tpl_act_school_study",
        "Afternoon Training" to "tpl_act_afternoon_training",
        "Recovery & Stretch" to "tpl_act_recovery_stretch",
        "Sports / Activity" to "tpl_act_sports_activity",
        // subjects
        "Chores" to "tpl_subj_chores",
        "Travel" to "tpl_subj_travel",
        "Toys" to "tpl_subj_toys",
        "Reading" to "tpl_subj_reading",
        "Nap" to "tpl_subj_nap",
        "Biology" to "tpl_subj_biology",
        "Physics" to "tpl_subj_physics",
        "Drawing" to "tpl_subj_drawing",
        "Bedtime" to "tpl_subj_bedtime",
        "Football" to "tpl_subj_football",
        "Swimming" to "tpl_subj_swimming",
        "Prayer" to "tpl_subj_prayer",
        "TV" to "tpl_subj_tv",
        "Crafts" to "tpl_subj_crafts",
        "Playground" to "tpl_subj_playground",
        "Gymnastics" to "tpl_subj_gymnastics",
        "Running" to "tpl_subj_running"
    )

    /**
     * Matching is by exact string equality, so case, spacing and punctuation must match the keyMap
     * entry exactly; for example "Study – Main Subject" uses an en dash, and a plain hyphen will
     * not match. "Nap" and "Nap Time" are separate entries, and one never falls back to the other.
     */
    fun translate(language: Language, english: String): String {
        // When the text has no entry, the method returns early and never calls StringResources.
        // The input then comes back as is for every language, including unknown or user-typed
        // text.
        val key = keyMap[english] ?: return english
        // This line is reached only for text found in keyMap, and the lookup uses that entry's
        // resource key with the requested language.
        return StringResources.get(language, key)
    }

    /**
     * minAge and maxAge go to the format in that order, so the localized "tpl_ages_format" string
     * must have two integer placeholders that take them in that order. The function does not check
     * that minAge ≤ maxAge. String.format without a Locale uses the JVM default locale for number
     * formatting, not the language argument.
     */
    fun ageRange(language: Language, minAge: Int, maxAge: Int): String =
        String.format(StringResources.get(language, "tpl_ages_format"), minAge, maxAge)

    /** "1h 40m" / "45m" / "2h" built from the app's short time units. */
    fun durationShort(language: Language, totalMinutes: Int): String {
        // Integer division truncates toward zero, so 100 minutes gives h = 1. Any value under 60,
        // including negative ones, gives h = 0.
        val h = totalMinutes / 60
        // The remainder holds the leftover minutes: 100 gives m = 40. A negative total keeps its
        // sign, so -30 gives m = -30 and the label "-30m".
        val m = totalMinutes % 60
        // Both unit labels are fetched again on every call, so a change of language takes effect
        // at once. The number and its label are joined with no space between them.
        val hLabel = StringResources.get(language, "time_hour_short")
        val mLabel = StringResources.get(language, "time_minute_short")
        // The branches are checked in order. 100 matches the first and gives "1h 40m". 120 gives h
        // = 2, m = 0 and falls to the second, "2h". 45 gives h = 0 and reaches the else, "45m".
        return when {
            // This is the only form with a space, placed between the hour part and the minute
            // part.
            h > 0 && m > 0 -> "$h$hLabel $m$mLabel"
            // An exact whole number of hours leaves out the minute part, so it never shows "0m"
            // after the hours.
            h > 0 -> "$h$hLabel"
            else -> "$m$mLabel"
        }
    }
}
