package com.draneren.smarttimetable.ui.theme

import androidx.compose.ui.graphics.Color

// Classic Dark ("the familiar charcoal dark theme"): the colours screens use directly.
val DarkBackground = Color(0xFF121212)
/**
 * MintGreen is the default dark style's primary, with DarkBackground as its onPrimary.
 */
val DarkSurface = Color(0xFF1E1E1E)
val DarkSurfaceElevated = Color(0xFF2C2C2C)
val ChalkWhite = Color(0xFFF2F2EC)
val MintGreen = Color(0xFF3DDC97)
