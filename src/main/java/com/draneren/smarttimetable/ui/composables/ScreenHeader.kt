/*
 * Draws a fixed 104 dp screen header by stacking children in one Box: a date line at the top left,
 * a centred bold title or caller-supplied title content, an optional back arrow, an action row at
 * the top right, and the user name or caller content at the bottom right. Layout callbacks record
 * the header width, the drawn title width and the glyph width in remembered state. The next
 * recomposition reads those values to decide whether a decorative glyph from ScreenIconCatalog
 * fits to the left of the title. CompactScreenHeader and BackButton reuse the same pieces with
 * fewer options.
 */
package com.draneren.smarttimetable.ui.composables

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.draneren.smarttimetable.data.local.PreferencesStore
import com.draneren.smarttimetable.ui.icons.ScreenIconCatalog
import com.draneren.smarttimetable.ui.icons.ScreenIconSlot
import com.draneren.smarttimetable.util.sentenceCase
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Caller content takes priority over the built-in pieces: titleContent replaces the title Text and
 * with it the glyph, bottomEndContent replaces the bottom-right name, and userNameOnTop moves the
 * name into the top action row.
 */
@Composable
fun ScreenHeader(
    title: String,
    onBack: () -> Unit = {},
    titleColor: Color = MaterialTheme.colorScheme.onBackground,
    isDarkMode: Boolean = false,
    backButtonColor: Color? = null,
    dateText: String? = null,
    userName: String? = null,
    showBackButton: Boolean = true,
    backgroundColor: Color = MaterialTheme.colorScheme.background,
    titleContent: (@Composable () -> Unit)? = null,
    bottomEndContent: (@Composable () -> Unit)? = null,
    userNameOnTop: Boolean = false,
    slot: ScreenIconSlot? = null,
    actions: @Composable RowScope.() -> Unit = {}
) {
    // An explicit backButtonColor wins; otherwise the arrow is white in dark mode and the theme's
    // onBackground colour in light mode.
    val activeBackButtonColor = backButtonColor ?: if (isDarkMode) {
        Color.White
    } else {
        MaterialTheme.colorScheme.onBackground
    }
    // The formatted current date is used only when the caller passes no dateText.
    val headerDate = dateText ?: rememberHeaderDate()
    // A null or blank name becomes an empty string, which hides both name positions further down.
    val headerUserName = userName
        ?.trim()
        .orEmpty()
        .let(::sentenceCase)
        .let { middleEllipsize(it, 22) }

    val context = LocalContext.current
    val prefs = PreferencesStore.getInstance(context)
    val headerEmojiOn by prefs.headerEmoji.collectAsState()
    // The glyph is looked up only while the headerEmoji preference is on, so toggling it
    // recomposes the header with or without the glyph.
    val headerGlyph = if (headerEmojiOn) ScreenIconCatalog.glyph(slot) else null
    // These widths start at 0 and are filled by layout callbacks, so the glyph cannot appear on
    // the first frame; it shows up after the recomposition those writes trigger.
    var titleTextWidth by remember { mutableIntStateOf(0) }
    var titleOverflowed by remember { mutableStateOf(false) }
    var headerGlyphWidth by remember { mutableIntStateOf(0) }
    var headerBoxWidth by remember { mutableIntStateOf(0) }
    val density = LocalDensity.current
    // The 56 dp lane is the back button's 8 dp start padding plus its 48 dp size. It drops to 0
    // when there is no button, which leaves the glyph more room.
    val headerGapPx = with(density) { 6.dp.roundToPx() }
    val backButtonLanePx = if (showBackButton) with(density) { 56.dp.roundToPx() } else 0
    // This is the width assumed for the glyph before its own layout has reported one.
    val glyphFloorPx = with(density) { 18.sp.roundToPx() }

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(104.dp)
            .background(backgroundColor)
            .onSizeChanged { headerBoxWidth = it.width }
    ) {
        if (showBackButton) {
            // The description sits on the button and the Icon's is null, so accessibility services
            // announce "Back" once.
            IconButton(
                onClick = onBack,
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .padding(start = 8.dp)
                    .size(48.dp)
                    .semantics { contentDescription = "Back" }
            ) {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = null,
                    tint = activeBackButtonColor
                )
            }
        }

        // The date is capped at 46% of the header width and ellipsized so it stays clear of the
        // top-right actions.
        Text(
            text = headerDate,
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(start = 12.dp, top = 12.dp)
                .fillMaxWidth(0.46f),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )

        if (titleContent != null) {
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth(0.68f)
                    .padding(bottom = 8.dp)
            ) {
                titleContent()
            }
        } else {
            // The title is one line and centred in 64% of the width. onTextLayout stores whether
            // it was ellipsized and how wide its drawn line is, rather than the width of its box,
            // which is what the glyph placement needs.
            Text(
                text = title,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth(0.64f)
                    .padding(horizontal = 4.dp, vertical = 0.dp)
                    .padding(bottom = 26.dp),
                color = titleColor,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                lineHeight = 26.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                onTextLayout = {
                    titleOverflowed = it.hasVisualOverflow
                    titleTextWidth = if (it.lineCount > 0) {
                        (it.getLineRight(0) - it.getLineLeft(0)).roundToInt()
                    } else 0
                }
            )

            // The glyph hangs off to the left of the centered title, but never
            // overlaps the back-arrow lane: if the title is wide the glyph
            // simply doesn't render.
            val glyphFits = headerBoxWidth > 0 &&
                (headerBoxWidth / 2 - titleTextWidth / 2 - headerGapPx - max(headerGlyphWidth, glyphFloorPx) >=
                    backButtonLanePx)
            // Worked case with a 1080 px header, a 16 px gap, a 50 px glyph and a 147 px lane: a
            // 400 px title leaves 540 − 200 − 16 − 50 = 274 ≥ 147, so the glyph shows. An 800 px
            // title leaves 74, so it is hidden. An ellipsized title never gets one.
            if (headerGlyph != null && !titleOverflowed && titleTextWidth > 0 && glyphFits) {
                Text(
                    text = headerGlyph,
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(bottom = 26.dp)
                        .offset {
                            // The offset is measured from bottom centre and moves the glyph left
                            // by half the title, plus the gap, plus half the glyph. Its right edge
                            // then lands one gap away from the title's left edge.
                            IntOffset(
                                x = -(titleTextWidth / 2 + headerGapPx + headerGlyphWidth / 2),
                                y = 0
                            )
                        }
                        .clearAndSetSemantics { },
                    fontSize = 18.sp,
                    onTextLayout = { headerGlyphWidth = it.size.width }
                )
            }
        }

        // The row is anchored top-right; when userNameOnTop is set the name comes first and the
        // caller's actions follow it.
        Row(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(top = 4.dp, end = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            if (userNameOnTop && headerUserName.isNotEmpty()) {
                Text(
                    text = headerUserName,
                    modifier = Modifier
                        .widthIn(max = 120.dp)
                        .padding(top = 8.dp, end = 6.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.End,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            actions()
        }

        if (bottomEndContent != null) {
            // With titleContent the bottom padding is 13 dp instead of 20 dp, so the custom
            // content lines up with the taller title slot.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = 12.dp, bottom = if (titleContent != null) 13.dp else 20.dp)
            ) {
                bottomEndContent()
            }
        } else if (!userNameOnTop && headerUserName.isNotEmpty()) {
            Text(
                text = headerUserName,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = 16.dp, bottom = 12.dp)
                    .fillMaxWidth(0.42f),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.End,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

/**
 * Passes through only the basic options. Slot, titleContent, bottomEndContent and userNameOnTop
 * keep ScreenHeader's defaults, so the title is plain text and the name sits at the bottom right.
 */
@Composable
fun CompactScreenHeader(
    title: String,
    onBack: () -> Unit = {},
    titleColor: Color = MaterialTheme.colorScheme.onBackground,
    isDarkMode: Boolean = false,
    backButtonColor: Color? = null,
    dateText: String? = null,
    userName: String? = null,
    showBackButton: Boolean = true,
    backgroundColor: Color = MaterialTheme.colorScheme.background,
    actions: @Composable RowScope.() -> Unit = {}
) {
    ScreenHeader(
        title = title,
        onBack = onBack,
        titleColor = titleColor,
        isDarkMode = isDarkMode,
        backButtonColor = backButtonColor,
        dateText = dateText,
        userName = userName,
        showBackButton = showBackButton,
        backgroundColor = backgroundColor,
        actions = actions
    )
}

/**
 * The date string is remembered per language value, so it is rebuilt when the language preference
 * changes but not on later recompositions with the same language.
 */
@Composable
private fun rememberHeaderDate(): String {
    val context = LocalContext.current
    val language by PreferencesStore.getInstance(context).language.collectAsState()
    return remember(language) {
        // The pattern gives a short weekday, day, short month and year, using the locale named by
        // the language code.
        SimpleDateFormat("EEE, d MMM yyyy", Locale.forLanguageTag(language.code))
            .format(Date())
    }
}

/**
 * The result is never longer than maxLength. For maxLength 22 the front is (22 − 3) / 2 = 9
 * characters and the back is 22 − 3 − 9 = 10, so a 30-character name keeps its first 9 and last 10
 * characters around "...".
 */
private fun middleEllipsize(value: String, maxLength: Int): String {
    if (value.length <= maxLength) return value
    val frontLength = (maxLength - 3) / 2
    val backLength = maxLength - 3 - frontLength
    return value.take(frontLength) + "..." + value.takeLast(backLength)
}

/**
 * A standalone 48 dp back arrow that uses the same tint choice as the header's own back button.
 */
@Composable
fun BackButton(
    onBack: () -> Unit = {},
    size: TextUnit = 24.sp,
    isDarkMode: Boolean = false,
    color: Color? = null
) {
    IconButton(
        onClick = onBack,
        modifier = Modifier
            .size(48.dp)
            .semantics { contentDescription = "Back" }
    ) {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = null,
            tint = color ?: if (isDarkMode) {
                Color.White
            } else {
                MaterialTheme.colorScheme.onBackground
            }
        )
    }
}
