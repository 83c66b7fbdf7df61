package com.draneren.smarttimetable.data.activity

import com.draneren.smarttimetable.data.model.Activity

/**
 * The database changes [ActivityGroupReconciler] computes for one timetable entry.
 */
data class ActivityGroupPlan(
    /** New activities to insert — one per newly-selected weekday. */
    val toAdd: List<Activity> = emptyList(),
    /** Existing activities in the group that survive, with the shared fields refreshed. */
    val toUpdate: List<Activity> = emptyList(),
    /** Existing activities whose weekday is no longer wanted. */
    val toRemove: List<Activity> = emptyList(),
    /**
     * The group id every surviving row carries (null for a one-off). A newly-made group gets
     * its group id here.
     */
    val groupId: String? = null,
)
