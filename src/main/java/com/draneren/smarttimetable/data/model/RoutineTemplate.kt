/*
 * Describes a reusable routine with its grouping, an age range, default days and template
 * activities.
 */
package com.draneren.smarttimetable.data.model

data class RoutineTemplate(
    val id: String,
    val name: String,
    val description: String,
    val icon: String,
    val group: TemplateGroup,
    val minAge: Int,
    val maxAge: Int,
    val defaultDays: List<Int>,
    val activities: List<TemplateActivity>
)
