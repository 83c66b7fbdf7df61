package com.draneren.smarttimetable.data.model

import java.util.UUID

/**
 * Une année scolaire : une période sur laquelle des trimestres peuvent être
 * définis.
 */
data class SchoolYear(
    val id: String = UUID.randomUUID().toString(),
    val label: String = "",
    val startDate: String = "",
    val endDate: String = "",
    /** Null = année valable pour tout l'établissement ; sinon, propre à cette classe. */
    val classLevelId: String? = null,

    /** Nombre de trimestres défini sur cette année (0 = défaut 3, cf [resolvedTermCount]). */
    val termCount: Int = 0,

    val revisionCounter: Long = 0L,
    val revisionDeviceId: String? = null,
    val updatedAt: Long = 0L,
    val deletedAt: Long? = null
) {
    /**
     * Nombre effectif de trimestres : défaut 3 si [termCount] vaut 0 ou moins.
     */
    fun resolvedTermCount(): Int = if (termCount <= 0) 3 else termCount

    /** Vrai si une date au format "YYYY-MM-DD" tombe dans la plage de cette année. */
    fun contains(date: String): Boolean {
        // If either bound is unset, no date counts as inside the year.
        if (startDate.isEmpty() || endDate.isEmpty()) return false
        // The dates are compared as strings, which matches date order only for zero-padded
        // "YYYY-MM-DD". Both ends are inclusive, so "2024-09-01" is within
        // "2024-09-01".."2025-07-05".
        return date in startDate..endDate
    }
}
