package com.draneren.smarttimetable.data.schedule

/** Why a slot was suggested. */
enum class SlotReason { AFTER_SCHOOL, BEFORE_SCHOOL, FREE_DAY, GAP }
