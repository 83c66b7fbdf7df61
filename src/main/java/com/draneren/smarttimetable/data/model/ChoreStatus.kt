/*
 * Defines the four values a chore's status field can take.
 */
package com.draneren.smarttimetable.data.model

/** Chore lifecycle. */
enum class ChoreStatus {
    PENDING,
    AWAITING_APPROVAL,
    APPROVED,
    /**
     * Chore.isCompletableOn allows completing a missed chore on any day.
     */
    MISSED
}
