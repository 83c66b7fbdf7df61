package com.draneren.smarttimetable.data.stats

import com.draneren.smarttimetable.data.model.Activity
import com.draneren.smarttimetable.data.model.Category
import com.draneren.smarttimetable.data.schedule.WeeklyIntervals

/**
 * Utilidad: dado un conjunto de actividades, indica cuántos minutos ocupan
 * y cuántos se repiten.
 *
 * Funciona sobre el círculo semanal: cada actividad cuenta todos los tramos
 * que devuelve WeeklyIntervals.spansOf.
 */
object WeekCoverage {

    // Orden estable: primer minuto de la actividad en la semana y, a igualdad, su id.
    private val orderOnTheCircle = compareBy<Activity>(
        { WeeklyIntervals.spansOf(it).minOfOrNull { span -> span.first } ?: Int.MAX_VALUE },
        { it.id },
    )

    /**
     * Overlapping minutes are counted once per activity, so this can exceed coveredMinutes.
     */
    fun plannedMinutes(activities: List<Activity>): Int =
        activities.sumOf { it.durationMinutes() }

    fun coveredMinutes(activities: List<Activity>): Int {
        val occ = occupancy(activities)
        return occ.count { it }
    }

    /** Minutos planificados por encima de la cobertura real. */
    fun doubleBookedMinutes(activities: List<Activity>): Int =
        (plannedMinutes(activities) - coveredMinutes(activities)).coerceAtLeast(0)

    /**
     * Free and covered minutes always add up to 10080.
     */
    fun freeMinutes(activities: List<Activity>): Int =
        WeeklyIntervals.WEEK_MINUTES - coveredMinutes(activities)

    /** Cobertura (minutos únicos cubiertos) por día, 1..7. */
    fun coveredMinutesByDay(activities: List<Activity>): Map<Int, Int> {
        val occ = occupancy(activities)
        return (1..7).associateWith { day ->
            val range = (day - 1) * WeeklyIntervals.DAY_MINUTES until day * WeeklyIntervals.DAY_MINUTES
            range.count { occ[it] }
        }
    }

    /** Minutos libres por día, 1..7. */
    fun freeMinutesByDay(activities: List<Activity>): Map<Int, Int> =
        coveredMinutesByDay(activities).mapValues { WeeklyIntervals.DAY_MINUTES - it.value }

    /**
     * Cobertura desglosada por categoría sin contar dos veces el tiempo cubierto.
     *
     * Si dos actividades se solapan, el minuto se atribuye a la primera según orden estable
     * dentro del círculo semanal, por lo que los totales por categoría pueden sumar menos que
     * el total planificado.
     */
    fun coverageByCategory(activities: List<Activity>): Map<Category, Int> {
        // There are 10080 minutes in a week (7 × 1440), so each slot belongs to one minute of the
        // weekly circle.
        val owner = arrayOfNulls<Category>(WeeklyIntervals.WEEK_MINUTES)
        // Sorting first makes the first-come ownership below deterministic. Activities with no
        // spans sort last and own nothing.
        activities
            .sortedWith(orderOnTheCircle)
            .forEach { activity ->
                WeeklyIntervals.spansOf(activity).forEach { span ->
                    span.forEach { minute ->
                        if (owner[minute] == null) owner[minute] = activity.category
                    }
                }
            }
        // A category whose minutes were all taken by earlier activities does not appear in the map
        // at all.
        return owner
            .filterNotNull()
            .groupingBy { it }
            .eachCount()
    }

    /** Minutos planificados por categoría, contando los solapamientos. */
    fun plannedByCategory(activities: List<Activity>): Map<Category, Int> =
        activities
            .groupBy { it.category }
            .mapValues { (_, grouped) -> grouped.sumOf { it.durationMinutes() } }

    /**
     * Each minute is marked at most once, so overlaps do not inflate the count.
     */
    private fun occupancy(activities: List<Activity>): BooleanArray {
        val occ = BooleanArray(WeeklyIntervals.WEEK_MINUTES)
        activities.forEach { a ->
            WeeklyIntervals.spansOf(a).forEach { span ->
                span.forEach { occ[it] = true }
            }
        }
        return occ
    }
}
