package com.draneren.smarttimetable.data.schedule

/** A blocked-time conflict for one focus block. [label] is the busy item's name. */
data class BlockClash(val kind: ClashKind, val label: String)
