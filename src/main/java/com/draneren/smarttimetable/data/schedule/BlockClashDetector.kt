package com.draneren.smarttimetable.data.schedule

import com.draneren.smarttimetable.data.model.ChildProfile
import com.draneren.smarttimetable.data.model.Task
import com.draneren.smarttimetable.data.model.TaskWorkBlock

/**
 * Single-block + single-task clash detection. Pure; takes the ChildProfile,
 * the task and its block only.
 */
object BlockClashDetector {

    fun findClash(profile: ChildProfile, task: Task, block: TaskWorkBlock): BlockClash? {
        // Bounds and ordering are checked first, so a zero-length or reversed block counts as
        // INVALID, not as free.
        if (!ScheduleIntervals.inRange(block.startMinutes) ||
            !ScheduleIntervals.inRange(block.endMinutes) ||
            block.endMinutes <= block.startMinutes
        ) return BlockClash(ClashKind.INVALID, "")
        // An unparseable date also reports INVALID with an empty label.
        val dow = FreeSlotEngine.weekdayOf(block.date)
            ?: return BlockClash(ClashKind.INVALID, "")
        // The task's own id is passed in, presumably so its own block is not listed as an
        // OTHER_TASK clash.
        val busy = ScheduleIntervals.busyOn(profile, block.date, dow, task.id)
            ?: return BlockClash(ClashKind.INVALID, "")
        // Checked in priority order; the first kind with an overlap wins.
        for (kind in listOf(
            BusyKind.SCHOOL, BusyKind.ACTIVITY,
            BusyKind.APPOINTMENT, BusyKind.OTHER_TASK
        )) {
            // Within one kind, the first overlapping entry in list order supplies the label.
            val hit = busy.firstOrNull { it.kind == kind && it.overlaps(block.startMinutes, block.endMinutes) }
            if (hit != null) return BlockClash(kind.toClashKind(), hit.label)
        }
        return null
    }

    fun findClashFor(profile: ChildProfile, task: Task): BlockClash? {
        // Completed tasks never report a clash, even when their block overlaps busy time.
        if (task.isCompleted) return null
        val block = task.plannedBlock() ?: return null
        return findClash(profile, task, block)
    }

    // Maps a busy kind to its clash kind; never yields INVALID.
    private fun BusyKind.toClashKind(): ClashKind = when (this) {
        BusyKind.SCHOOL -> ClashKind.SCHOOL
        BusyKind.ACTIVITY -> ClashKind.ACTIVITY
        BusyKind.APPOINTMENT -> ClashKind.APPOINTMENT
        BusyKind.OTHER_TASK -> ClashKind.OTHER_TASK
    }
}
