package com.draneren.smarttimetable.data.model

/**
 * A school stage. [milestoneAfter] is null where the level has no follow-up milestone.
 */
data class ClassLevel(
    val id: String,
    val shortName: String,
    val stage: String,
    val milestoneAfter: String? = null
)
