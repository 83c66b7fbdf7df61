/*
 * A fixed set of activity categories, each with a display label and a colour value, plus a lookup
 * of suggested subcategory names for each category.
 */
package com.draneren.smarttimetable.data.model

/**
 * colorHex is a Long because literals such as 0xFF7EB6E6 exceed the largest Int.
 */
enum class Category(val displayName: String, val colorHex: Long) {
    SLEEP("Sleep", 0xFF7EB6E6),
    PLAY("Play", 0xFF66BB6A),
    STUDY("Study", 0xFFFF9800),
    MEAL("Meal", 0xFFFFEB3B),
    SPORTS("Sports", 0xFFEF5350),
    FREE("Free Time", 0xFFAB47BC),
    SCHOOL("School", 0xFF42A5F5),
    WORK("Work", 0xFF5C6BC0),
    OTHER("Other", 0xFF90A4AE);

    companion object {
        /**
         * The when has no else branch, so a new category will not compile until it gets a list
         * here.
         */
        fun subcategoriesFor(category: Category): List<String> = when (category) {
            SLEEP -> listOf("Bedtime", "Nap", "Rest")
            PLAY -> listOf("Board Games", "Toys", "Outdoor Play", "Video Games", "Playground")
            STUDY -> listOf("Maths", "Physics", "Chemistry", "Biology", "English", "French", "Portuguese", "Reading", "Writing", "History", "Geography")
            MEAL -> listOf("Breakfast", "Lunch", "Dinner", "Snack", "Break")
            SPORTS -> listOf("Football", "Basketball", "Handball", "Swimming", "Running", "Gymnastics", "Tennis", "Cycling", "Martial Arts")
            // "Reading" is listed under both STUDY and FREE.
            FREE -> listOf("Drawing", "Music", "TV", "Crafts", "Dance", "Reading")
            SCHOOL -> emptyList()
            WORK -> listOf("Meeting", "Training", "Planning", "Inspection", "Admin", "Field", "Deep Work", "Client Visit", "Reports", "Team Collaboration", "Email", "Research")
            OTHER -> listOf("Chores", "Doctor", "Shopping", "Travel", "Homework", "Prayer")
        }
    }
}
