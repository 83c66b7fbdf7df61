/*
 * Immutable record of one named event for a feature, with its time and optional string attributes.
 */
package com.draneren.smarttimetable.observability

data class ReliabilityBreadcrumb(
    val name: String,
    val feature: String,
    val occurredAt: Long,
    val attributes: Map<String, String> = emptyMap()
)
