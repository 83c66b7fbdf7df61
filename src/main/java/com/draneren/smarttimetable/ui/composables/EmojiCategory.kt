package com.draneren.smarttimetable.ui.composables

/**
 * A tab of emoji in the emoji grid.
 */
data class EmojiCategory(val tab: String, val emoji: List<String>)
