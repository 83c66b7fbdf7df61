package com.draneren.smarttimetable.ui.screens.school

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Label content for the class editor dialog's cancel text buttons.
@Composable
private fun RowScope.ClassEditorCancelText(str: (String) -> String) {
    // The key goes through the caller's str lookup, so the text follows that lookup.
    Text(str("dialog_cancel"))
}

/**
 * Same label as ClassEditorCancelText; the RowScope receiver means it can only be called inside a
 * Row-scoped slot.
 */
@Composable
private fun RowScope.ClassEditorCancelTextSecond(str: (String) -> String) {
    Text(str("dialog_cancel"))
}
