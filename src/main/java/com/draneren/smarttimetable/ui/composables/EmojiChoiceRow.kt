package com.draneren.smarttimetable.ui.composables

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shared curated emoji picker: a horizontally scrollable row of chips; the
 * selected chip is drawn with the `primary` colour, the others with
 * `surfaceVariant`. Deselectable — tapping the selected chip clears it.
 *
 * Stateless: the caller owns the selection state. Takes bare primitives
 * (`selected: String?`, `onSelect: (String?) -> Unit`) rather than entity types.
 *
 * Accessibility: each chip is `selectable` with [Role.RadioButton] and its
 * selected state, inside a `selectableGroup`. The text child clears its own
 * semantics and re-declares only a [contentDescription]: the label from
 * [labelFor], or the raw glyph when that returns `null`. The row scrolls
 * horizontally, and each chip keeps a minimum touch target of 48dp.
 *
 * [onSelect] receives the new selection: the tapped emoji, or `null` when the
 * tapped chip was already selected. The selection algebra lives in
 * [nextEmojiSelection].
 */
@Composable
fun EmojiChoiceRow(
    choices: List<String>,
    selected: String?,
    onSelect: (String?) -> Unit,
    modifier: Modifier = Modifier,
    labelFor: (String) -> String? = { null },
) {
    // The scroll state is remembered here, so the scroll offset lasts across recompositions but
    // resets when the row leaves composition. selectableGroup puts the chips in one group for
    // accessibility services, so they are announced as a single-choice set.
    Row(
        modifier = modifier
            .horizontalScroll(rememberScrollState())
            .selectableGroup(),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // An empty list gives an empty, zero-width row with no chips to tap.
        choices.forEach { emoji ->
            val isSelected = selected == emoji
            // Modifier order matters: sizeIn guarantees the 48dp touch target before clipping,
            // clip runs before background so the fill gets rounded corners, and padding comes
            // after selectable so the whole chip, padding included, takes the tap.
            Box(
                modifier = Modifier
                    .sizeIn(minWidth = 48.dp, minHeight = 48.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(
                        if (isSelected) MaterialTheme.colorScheme.primary
                        else MaterialTheme.colorScheme.surfaceVariant,
                    )
                    .selectable(
                        selected = isSelected,
                        onClick = { onSelect(nextEmojiSelection(selected, emoji)) },
                        role = Role.RadioButton,
                    )
                    .padding(horizontal = 10.dp, vertical = 6.dp),
                contentAlignment = Alignment.Center,
            ) {
                // A fixed sp size scales with the user's font setting; the sizeIn minimum sets a
                // floor and the chip grows to fit larger text.
                Text(
                    text = emoji,
                    modifier = Modifier.clearAndSetSemantics {
                        // Uses the mapped label when labelFor returns non-null, otherwise the
                        // glyph itself, so no chip is ever announced with an empty description.
                        // Because the Text clears its own semantics, TalkBack reads only this
                        // string and never the raw text twice.
                        contentDescription = labelFor(emoji) ?: emoji
                    },
                    fontSize = 15.sp,
                )
            }
        }
    }
}

/**
 * The curated project-emoji palette, passed to the shared [EmojiChoiceRow];
 * the pure selection algebra lives in [nextEmojiSelection].
 */
internal val PROJECT_EMOJI_CHOICES = listOf(
    "\uD83D\uDCC1", // 📁 folder
    "\uD83D\uDD2C", // 🔬 science
    "\uD83C\uDFA8", // 🎨 art
    "\uD83C\uDFAD", // 🎭 drama
    "\uD83C\uDFD7\uFE0F", // 🏗️ building
    "\uD83C\uDF82", // 🎂 celebration
    "\u2708\uFE0F",      // ✈️ travel
    "\uD83C\uDFC6", // 🏆 achievement
    "\uD83D\uDCDA", // 📚 reading
    "\uD83C\uDFB5", // 🎵 music
)

/**
 * Icon glyph → a11y string-resource KEY mapping for the project emoji row,
 * co-located with [PROJECT_EMOJI_CHOICES] so the glyph palette and its labels
 * live in one file. The keys are resolved to text by a caller-supplied
 * function (see [projectEmojiLabel]).
 *
 * Any glyph not listed here falls back to the raw glyph as its own
 * content-desc.
 */
internal val PROJECT_EMOJI_LABEL_KEYS = mapOf(
    "\uD83D\uDCC1" to "tasks_project_icon_folder",      // 📁
    "\uD83D\uDD2C" to "tasks_project_icon_science",     // 🔬
    "\uD83C\uDFA8" to "tasks_project_icon_art",         // 🎨
    "\uD83C\uDFAD" to "tasks_project_icon_drama",       // 🎭
    "\uD83C\uDFD7\uFE0F" to "tasks_project_icon_building",    // 🏗️
    "\uD83C\uDF82" to "tasks_project_icon_celebration", // 🎂
    "\u2708\uFE0F"      to "tasks_project_icon_travel",      // ✈️
    "\uD83C\uDFC6" to "tasks_project_icon_achievement", // 🏆
    "\uD83D\uDCDA" to "tasks_project_icon_reading",     // 📚
    "\uD83C\uDFB5" to "tasks_project_icon_music",       // 🎵
)

/**
 * Resolves an icon glyph to its curated a11y content-desc, or `null` for any
 * unmapped glyph so the component falls back to the raw glyph. Two-step
 * resolution: [PROJECT_EMOJI_LABEL_KEYS] maps the glyph to its KEY, then
 * `str` resolves the key to the localised copy. A `null` result from `str`
 * also falls through to `null`.
 */
internal fun projectEmojiLabel(str: (String) -> String?): (String) -> String? = { emoji ->
    PROJECT_EMOJI_LABEL_KEYS[emoji]?.let(str)
}

/**
 * Pure "what does the selection become after a tap on [tapped]?" for the
 * curated emoji picker. Single selection, tap-to-toggle: tapping the currently
 * selected chip ([current] == [tapped]) deselects it (returns `null`); tapping
 * anything else selects it.
 */
internal fun nextEmojiSelection(current: String?, tapped: String): String? =
    if (current == tapped) null else tapped
