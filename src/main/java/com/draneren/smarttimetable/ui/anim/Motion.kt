/*
 * Gives a composable a click with press feedback: while it is held it shrinks slightly and springs
 * back on release. When the reduce-motion local is true, it behaves as a plain click with no
 * scaling. That local reads false wherever nothing provides it.
 */
package com.draneren.smarttimetable.ui.anim

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer

/** The «Меньше движения» setting; SmartTimetableTheme provides it from the preferences. */
val LocalReduceMotion = staticCompositionLocalOf { false }

/** Клик с лёгким «пружинным» сжатием; при «Меньше движения» — обычный клик без масштаба. */
@Composable
fun Modifier.bounceClick(onClick: () -> Unit): Modifier {
    val reduce = LocalReduceMotion.current
    val interaction = remember { MutableInteractionSource() }
    // The same interaction source goes to clickable below, so pressed follows the press state of
    // that click.
    val pressed by interaction.collectIsPressedAsState()
    // With reduce set, the target stays 1f whether or not the element is pressed, so no scaling
    // ever runs; 0.94f is a 6% shrink.
    val scale by animateFloatAsState(
        targetValue = if (pressed && !reduce) 0.94f else 1f,
        animationSpec = spring(),
        label = "bounceClickScale",
    )
    // graphicsLayer scales only what is drawn, so layout and the touch area keep their full size;
    // indication is null, so the scale is the only press feedback.
    return this
        .graphicsLayer { scaleX = scale; scaleY = scale }
        .clickable(interactionSource = interaction, indication = null, onClick = onClick)
}
