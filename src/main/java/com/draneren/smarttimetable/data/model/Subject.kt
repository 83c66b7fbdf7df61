package com.draneren.smarttimetable.data.model

import java.util.UUID

/**
 * Matière enseignée.
 */
data class Subject(
    val id: String = UUID.randomUUID().toString(),
    val name: String = "",

    /** Établissement de rattachement, null = matière sans établissement attribué. */
    val institutionId: String? = null,

    /**
     * Coefficient de la matière en dixièmes de point (10 = ×1,0 ; 5 = ×0,5 ;
     * 65 = ×6,5). Lu via [coefficient]. 0 → ×1,0.
     */
    val coefficientTimes10: Int = 0,

    val revisionCounter: Long = 0L,
    val revisionDeviceId: String? = null,
    val updatedAt: Long = 0L,
    val deletedAt: Long? = null
) {
    /** Coefficient effectif (0 ou moins → 1.0). */
    fun coefficient(): Double = if (coefficientTimes10 <= 0) 1.0 else coefficientTimes10 / 10.0
}
