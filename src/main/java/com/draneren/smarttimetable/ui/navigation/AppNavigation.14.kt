package com.draneren.smarttimetable.ui.navigation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow

// Draws a single item of the bottom navigation bar, with its icon and label.
// Taps are ignored while the item's root screen is already shown.
@Composable
private fun RowScope.NewNavItem(
    selected: Boolean,
    isOnRoot: Boolean,
    onClick: () -> Unit,
    filledIcon: ImageVector,
    outlinedIcon: ImageVector,
    label: String
) {
    // The filled icon marks the selected item and the outlined icon marks the rest. The icon's
    // content description reuses the label. The label is held to one line and ends in an ellipsis
    // when it does not fit the item's width.
    NavigationBarItem(
        selected = selected,
        onClick = { if (!isOnRoot) onClick() },
        icon = { Icon(if (selected) filledIcon else outlinedIcon, contentDescription = label) },
        label = { Text(label, style = MaterialTheme.typography.labelSmall, overflow = TextOverflow.Ellipsis, maxLines = 1) }
    )
}
