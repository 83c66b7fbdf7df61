package com.draneren.smarttimetable.util

import com.draneren.smarttimetable.data.model.Activity

/**
 * 冲突信息
 */
data class Conflict(val existingActivity: Activity, val overlapMinutes: Int)
