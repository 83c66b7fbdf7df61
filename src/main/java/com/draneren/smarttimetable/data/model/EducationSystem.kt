package com.draneren.smarttimetable.data.model

/** A country education system: an ordered list of class levels. */
data class EducationSystem(
    val id: String,
    val name: String,
    val levels: List<ClassLevel>,
) {
    /**
     * A null or unknown id yields null; ids are compared exactly.
     */
    fun levelById(id: String?): ClassLevel? = levels.firstOrNull { it.id == id }

    /**
     * The level following [id] in this system, or null when [id] is the last level, is unknown,
     * or is null.
     */
    fun nextAfter(id: String?): ClassLevel? {
        val i = levels.indexOfFirst { it.id == id }
        // indexOfFirst gives -1 for an unknown or null id, and the last index is excluded, so both
        // cases return null rather than overflowing.
        return if (i in 0 until levels.lastIndex) levels[i + 1] else null
    }
}
