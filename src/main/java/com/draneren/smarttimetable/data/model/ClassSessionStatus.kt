/*
 * Review states of a ClassSession; new sessions start AWAITING_APPROVAL.
 */
package com.draneren.smarttimetable.data.model

enum class ClassSessionStatus {
    AWAITING_APPROVAL,
    APPROVED,
    NEEDS_CHANGES
}
