/*
 * Supplies a fixed catalogue of twelve ready-made routines, each a RoutineTemplate carrying an id,
 * display text, an icon, a TemplateGroup, an age range and the weekdays it applies to by default.
 * Within a template the activities are listed in time order. The four trailing integers of each
 * TemplateActivity read as a start hour and minute followed by an end hour and minute, so in most
 * templates one entry ends exactly where the next begins. Some templates leave gaps between
 * entries, such as 17:15 to 19:00 in the balanced day, and both sleep entries end earlier on the
 * clock than they start (20:30 to 6:30 and 20:30 to 6:00), so any code comparing these times has
 * to read such an end as falling after midnight. The templates live in private vals and reach
 * callers only through getAll, so a new template has to be both declared and added to that list.
 */
package com.draneren.smarttimetable.data.templates

import com.draneren.smarttimetable.data.model.Category
import com.draneren.smarttimetable.data.model.RoutineTemplate
import com.draneren.smarttimetable.data.model.TemplateActivity
import com.draneren.smarttimetable.data.model.TemplateGroup

/**
 * 12 pre-built routine templates that parents can apply. Each template contains
 * a sequence of activities spanning the full day — from wake-up to bedtime — or
 * a specific part of the day.
 *
 * Default days are numbered 1 = Monday through 7 = Sunday.
 */
object RoutineTemplates {

    // ── 1. School Morning Routine ────────────────────────────────────────────
    private val schoolMorning = RoutineTemplate(
        id = "tpl_school_morning",
        name = "School Morning",
        description = "Get your child ready and off to school with a calm, structured morning.",
        icon = "🌅",
        group = TemplateGroup.MORNING,
        minAge = 5,
        maxAge = 12,
        defaultDays = listOf(1, 2, 3, 4, 5),
        activities = listOf(
            TemplateActivity("Wake Up & Get Ready", Category.OTHER, "Chores", 6, 0, 6, 30),
            TemplateActivity("Breakfast", Category.MEAL, "Breakfast", 6, 30, 7, 0),
            TemplateActivity("Pack Bag & Shoes", Category.OTHER, "Chores", 7, 0, 7, 20),
            TemplateActivity("Travel to School", Category.OTHER, "Travel", 7, 20, 7, 45),
            TemplateActivity("School", Category.SCHOOL, null, 7, 45, 13, 0),
        )
    )

    // ── 2. Toddler Day ────────────────────────────────────────────────────────
    private val toddlerDay = RoutineTemplate(
        id = "tpl_toddler_day",
        name = "Toddler Day",
        description = "A gentle, age-appropriate routine for little ones with play, learning and naps.",
        icon = "👶",
        group = TemplateGroup.MORNING,
        minAge = 3,
        maxAge = 5,
        defaultDays = listOf(1, 2, 3, 4, 5),
        activities = listOf(
            TemplateActivity("Wake Up", Category.SLEEP, "Rest", 7, 0, 7, 30),
            TemplateActivity("Breakfast", Category.MEAL, "Breakfast", 7, 30, 8, 0),
            TemplateActivity("Play Time", Category.PLAY, "Toys", 8, 0, 9, 0),
            TemplateActivity("Snack", Category.MEAL, "Snack", 9, 0, 9, 15),
            TemplateActivity("Learning Activity", Category.STUDY, "Reading", 9, 15, 10, 0),
            TemplateActivity("Outdoor Play", Category.PLAY, "Outdoor Play", 10, 0, 11, 0),
            TemplateActivity("Lunch", Category.MEAL, "Lunch", 11, 0, 11, 30),
            TemplateActivity("Nap Time", Category.SLEEP, "Nap", 11, 30, 13, 30),
        )
    )

    // ── 3. Homework Focus ─────────────────────────────────────────────────────
    private val homeworkFocus = RoutineTemplate(
        id = "tpl_homework_focus",
        name = "Homework Focus",
        description = "Structured study blocks with short breaks. Great for building homework habits.",
        icon = "📝",
        group = TemplateGroup.STUDY,
        minAge = 8,
        maxAge = 16,
        defaultDays = listOf(1, 2, 3, 4, 5),
        activities = listOf(
            TemplateActivity("Maths", Category.STUDY, "Maths", 14, 0, 14, 45),
            TemplateActivity("Break", Category.FREE, null, 14, 45, 15, 0),
            TemplateActivity("English", Category.STUDY, "English", 15, 0, 15, 45),
            TemplateActivity("Break", Category.FREE, null, 15, 45, 16, 0),
            TemplateActivity("Science", Category.STUDY, "Biology", 16, 0, 16, 45),
        )
    )

    // ── 4. Teen Study Day ─────────────────────────────────────────────────────
    private val teenStudyDay = RoutineTemplate(
        id = "tpl_teen_study",
        name = "Teen Study Day",
        description = "Intensive study schedule for teenagers with exercise breaks to stay sharp.",
        icon = "🧠",
        group = TemplateGroup.STUDY,
        minAge = 13,
        maxAge = 16,
        defaultDays = listOf(6, 7),
        activities = listOf(
            TemplateActivity("Breakfast", Category.MEAL, "Breakfast", 8, 0, 8, 30),
            TemplateActivity("Study Block 1", Category.STUDY, "Maths", 8, 30, 10, 0),
            TemplateActivity("Break", Category.FREE, null, 10, 0, 10, 15),
            TemplateActivity("Study Block 2", Category.STUDY, "Physics", 10, 15, 11, 45),
            TemplateActivity("Lunch", Category.MEAL, "Lunch", 11, 45, 12, 30),
            TemplateActivity("Study Block 3", Category.STUDY, "English", 12, 30, 14, 0),
            TemplateActivity("Exercise", Category.SPORTS, "Running", 14, 0, 15, 0),
            TemplateActivity("Free Time", Category.FREE, null, 15, 0, 16, 0),
        )
    )

    // ── 5. Exam Preparation ───────────────────────────────────────────────────
    private val examPrep = RoutineTemplate(
        id = "tpl_exam_prep",
        name = "Exam Preparation",
        description = "Heavy revision day with strategic breaks. Use during exam season.",
        icon = "🎯",
        group = TemplateGroup.STUDY,
        minAge = 10,
        maxAge = 16,
        defaultDays = listOf(1, 2, 3, 4, 5),
        activities = listOf(
            TemplateActivity("Breakfast", Category.MEAL, "Breakfast", 7, 0, 7, 30),
            TemplateActivity("Study – Main Subject", Category.STUDY, "Maths", 7, 30, 9, 0),
            TemplateActivity("Break", Category.FREE, null, 9, 0, 9, 15),
            TemplateActivity("Study – Second Subject", Category.STUDY, "Physics", 9, 15, 10, 45),
            TemplateActivity("Snack & Stretch", Category.MEAL, "Snack", 10, 45, 11, 0),
            TemplateActivity("Practice Problems", Category.STUDY, "Maths", 11, 0, 12, 30),
            TemplateActivity("Lunch & Rest", Category.MEAL, "Lunch", 12, 30, 13, 30),
            TemplateActivity("Review & Revision", Category.STUDY, "Reading", 13, 30, 15, 0),
            TemplateActivity("Walk / Fresh Air", Category.SPORTS, "Running", 15, 0, 15, 30),
        )
    )

    // ── 6. After School Routine ───────────────────────────────────────────────
    private val afterSchool = RoutineTemplate(
        id = "tpl_after_school",
        name = "After School",
        description = "Balanced afternoon with lunch, homework, play and snack time.",
        icon = "🏠",
        group = TemplateGroup.EVENING,
        minAge = 6,
        maxAge = 12,
        defaultDays = listOf(1, 2, 3, 4, 5),
        activities = listOf(
            TemplateActivity("Lunch", Category.MEAL, "Lunch", 13, 0, 13, 30),
            TemplateActivity("Rest & Free Time", Category.FREE, null, 13, 30, 14, 0),
            TemplateActivity("Homework", Category.STUDY, "Homework", 14, 0, 15, 0),
            TemplateActivity("Outdoor Play", Category.PLAY, "Outdoor Play", 15, 0, 16, 0),
            TemplateActivity("Snack", Category.MEAL, "Snack", 16, 0, 16, 30),
            TemplateActivity("Free Time", Category.FREE, "Drawing", 16, 30, 17, 30),
        )
    )

    // ── 7. Bedtime Routine ────────────────────────────────────────────────────
    private val bedtimeRoutine = RoutineTemplate(
        id = "tpl_bedtime",
        name = "Bedtime Routine",
        description = "Wind down with dinner, bath and a bedtime story. Builds healthy sleep habits.",
        icon = "🌙",
        group = TemplateGroup.EVENING,
        minAge = 3,
        maxAge = 10,
        defaultDays = listOf(1, 2, 3, 4, 5, 6, 7),
        activities = listOf(
            TemplateActivity("Dinner", Category.MEAL, "Dinner", 19, 0, 19, 30),
            TemplateActivity("Bath & Hygiene", Category.OTHER, "Chores", 19, 30, 20, 0),
            TemplateActivity("Story Time", Category.FREE, "Reading", 20, 0, 20, 30),
            TemplateActivity("Sleep", Category.SLEEP, "Bedtime", 20, 30, 6, 30),
        )
    )

    // ── 8. Active Weekend ─────────────────────────────────────────────────────
    private val activeWeekend = RoutineTemplate(
        id = "tpl_active_weekend",
        name = "Active Weekend",
        description = "Sports, outdoor play and fun. Keep kids active and energised on weekends.",
        icon = "⚽",
        group = TemplateGroup.WEEKEND,
        minAge = 6,
        maxAge = 14,
        defaultDays = listOf(6, 7),
        activities = listOf(
            TemplateActivity("Breakfast", Category.MEAL, "Breakfast", 8, 0, 8, 30),
            TemplateActivity("Sports / Training", Category.SPORTS, "Football", 8, 30, 10, 0),
            TemplateActivity("Snack Break", Category.MEAL, "Snack", 10, 0, 10, 15),
            TemplateActivity("Free Play", Category.PLAY, "Outdoor Play", 10, 15, 12, 0),
            TemplateActivity("Lunch", Category.MEAL, "Lunch", 12, 0, 12, 30),
            TemplateActivity("Creative Time", Category.FREE, "Drawing", 12, 30, 14, 0),
            TemplateActivity("Swimming / Cycling", Category.SPORTS, "Swimming", 14, 0, 15, 30),
        )
    )

    // ── 9. Sunday Family Day ──────────────────────────────────────────────────
    private val sundayFamilyDay = RoutineTemplate(
        id = "tpl_sunday_family",
        name = "Sunday Family Day",
        description = "A relaxed Sunday with church, family time and outdoor play.",
        icon = "👨‍👩‍👧‍👦",
        group = TemplateGroup.WEEKEND,
        minAge = 3,
        maxAge = 16,
        defaultDays = listOf(7),
        activities = listOf(
            TemplateActivity("Breakfast", Category.MEAL, "Breakfast", 8, 0, 8, 30),
            TemplateActivity("Church / Prayer", Category.OTHER, "Prayer", 8, 30, 10, 30),
            TemplateActivity("Family Time", Category.FREE, null, 10, 30, 12, 0),
            TemplateActivity("Lunch", Category.MEAL, "Lunch", 12, 0, 13, 0),
            TemplateActivity("Rest", Category.SLEEP, "Rest", 13, 0, 14, 0),
            TemplateActivity("Outdoor Play", Category.PLAY, "Outdoor Play", 14, 0, 16, 0),
            TemplateActivity("Dinner", Category.MEAL, "Dinner", 18, 30, 19, 0),
        )
    )

    // ── 10. Balanced School Day ───────────────────────────────────────────────
    private val balancedSchoolDay = RoutineTemplate(
        id = "tpl_balanced_day",
        name = "Balanced Full Day",
        description = "A complete day from wake-up to bedtime. The perfect starting point for any child.",
        icon = "⚖️",
        group = TemplateGroup.SPECIAL,
        minAge = 6,
        maxAge = 12,
        defaultDays = listOf(1, 2, 3, 4, 5),
        activities = listOf(
            TemplateActivity("Wake Up & Get Ready", Category.OTHER, "Chores", 6, 0, 6, 30),
            TemplateActivity("Breakfast", Category.MEAL, "Breakfast", 6, 30, 7, 0),
            TemplateActivity("School", Category.SCHOOL, null, 7, 30, 13, 0),
            TemplateActivity("Lunch", Category.MEAL, "Lunch", 13, 0, 13, 30),
            TemplateActivity("Rest", Category.FREE, null, 13, 30, 14, 0),
            TemplateActivity("Homework", Category.STUDY, "Homework", 14, 0, 15, 0),
            TemplateActivity("Play Time", Category.PLAY, "Outdoor Play", 15, 0, 16, 0),
            TemplateActivity("Snack", Category.MEAL, "Snack", 16, 0, 16, 15),
            TemplateActivity("Sports / Activity", Category.SPORTS, "Football", 16, 15, 17, 15),
            TemplateActivity("Dinner", Category.MEAL, "Dinner", 19, 0, 19, 30),
            TemplateActivity("Family Time", Category.FREE, "TV", 19, 30, 20, 0),
            TemplateActivity("Get Ready for Bed", Category.OTHER, "Chores", 20, 0, 20, 30),
            TemplateActivity("Sleep", Category.SLEEP, "Bedtime", 20, 30, 6, 0),
        )
    )

    // ── 11. Summer Holiday ────────────────────────────────────────────────────
    private val summerHoliday = RoutineTemplate(
        id = "tpl_summer",
        name = "Summer Holiday",
        description = "Keep structure during holidays with fun activities, reading and sport.",
        icon = "☀️",
        group = TemplateGroup.SPECIAL,
        minAge = 6,
        maxAge = 14,
        defaultDays = listOf(1, 2, 3, 4, 5, 6, 7),
        activities = listOf(
            TemplateActivity("Breakfast", Category.MEAL, "Breakfast", 8, 0, 8, 30),
            TemplateActivity("Outdoor Play", Category.PLAY, "Outdoor Play", 8, 30, 10, 0),
            TemplateActivity("Reading / Learning", Category.STUDY, "Reading", 10, 0, 11, 0),
            TemplateActivity("Swimming / Sports", Category.SPORTS, "Swimming", 11, 0, 12, 0),
            TemplateActivity("Lunch", Category.MEAL, "Lunch", 12, 0, 12, 30),
            TemplateActivity("Free Time", Category.FREE, "Crafts", 12, 30, 14, 0),
            TemplateActivity("Creative Activity", Category.FREE, "Drawing", 14, 0, 15, 0),
            TemplateActivity("Snack", Category.MEAL, "Snack", 15, 0, 15, 15),
            TemplateActivity("Play with Friends", Category.PLAY, "Playground", 15, 15, 17, 0),
        )
    )

    // ── 12. Sports Training Day ───────────────────────────────────────────────
    private val sportsTraining = RoutineTemplate(
        id = "tpl_sports_training",
        name = "Sports Training Day",
        description = "For young athletes: structured training with nutrition and recovery.",
        icon = "🏆",
        group = TemplateGroup.SPECIAL,
        minAge = 8,
        maxAge = 16,
        defaultDays = listOf(1, 3, 5),
        activities = listOf(
            TemplateActivity("Wake Up & Stretch", Category.SPORTS, "Gymnastics", 6, 0, 6, 30),
            TemplateActivity("Breakfast", Category.MEAL, "Breakfast", 6, 30, 7, 0),
            TemplateActivity("Morning Training", Category.SPORTS, "Football", 7, 0, 8, 30),
            TemplateActivity("Cool Down & Shower", Category.OTHER, "Chores", 8, 30, 9, 0),
            TemplateActivity("Snack", Category.MEAL, "Snack", 9, 0, 9, 15),
            TemplateActivity("School / Study", Category.STUDY, null, 9, 15, 12, 0),
            TemplateActivity("Lunch", Category.MEAL, "Lunch", 12, 0, 12, 30),
            TemplateActivity("Rest", Category.SLEEP, "Rest", 12, 30, 13, 30),
            TemplateActivity("Afternoon Training", Category.SPORTS, "Football", 15, 0, 16, 30),
            TemplateActivity("Recovery & Stretch", Category.SPORTS, "Gymnastics", 16, 30, 17, 0),
        )
    )

    /**
     * Builds a new list on every call, but from the same twelve template instances, which are
     * created once when the object is first used. The order does not follow the numbered
     * declarations and does not group templates by TemplateGroup: it runs MORNING, EVENING,
     * EVENING, STUDY, SPECIAL, MORNING, WEEKEND, STUDY, WEEKEND, STUDY, SPECIAL, SPECIAL, so
     * callers that show templates by group have to filter or sort them themselves. Each template
     * appears exactly once and all twelve ids differ, so an id picks out a single entry of the
     * result.
     */
    fun getAll(): List<RoutineTemplate> = listOf(
        schoolMorning,
        afterSchool,
        bedtimeRoutine,
        homeworkFocus,
        balancedSchoolDay,
        toddlerDay,
        activeWeekend,
        teenStudyDay,
        sundayFamilyDay,
        examPrep,
        summerHoliday,
        sportsTraining,
    )
}
