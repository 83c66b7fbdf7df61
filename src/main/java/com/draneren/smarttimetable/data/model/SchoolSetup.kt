package com.draneren.smarttimetable.data.model

/**
 * Configuration de la semaine : jours d'école et heure par jour.
 */
data class SchoolSetup(
    val schoolDays: List<Int> = listOf(1, 2, 3, 4, 5),
    val dayTimes: List<DaySchoolTime>? = null
) {
    // Retourne les temps par jour dans l'ordre des jours configurés — ne touche pas au blob.
    // dayTimes null est traité comme une liste vide.
    val validDayTimes: List<DaySchoolTime>
        get() {
            val raw = dayTimes ?: emptyList()
            // The result follows schoolDays order and length; if dayTimes has duplicates the first
            // entry wins, and missing days get a default DaySchoolTime.
            return schoolDays.map { day ->
                raw.firstOrNull { it.dayOfWeek == day }
                    ?: DaySchoolTime(day)
            }
        }

    /**
     * A day outside schoolDays still yields a default entry, never null.
     */
    fun getTimeForDay(day: Int): DaySchoolTime =
        validDayTimes.find { it.dayOfWeek == day } ?: DaySchoolTime(day)
}
