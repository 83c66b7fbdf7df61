/*
 * Compose motion helpers that read the LocalReduceMotion flag and either animate or skip animation
 * entirely. The content-size modifier and the expand-and-fade visibility wrapper fall back to no
 * animation when the flag is set. SwipeToComplete keeps the card's horizontal drag offset in an
 * Animatable and clamps it to the measured width. A green backing's opacity and glyph follow
 * progress toward 75% of that width. On release, settleBack returns the card to zero, and
 * onComplete fires if the threshold was reached.
 */
package com.draneren.smarttimetable.ui.anim

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Реальные движения интерфейса с учётом настройки «Меньше движения». */

/** Плавное изменение высоты вместо скачка. */
@Composable
fun Modifier.animateContentSizeMotion(): Modifier {
    // When the flag is true, the modifier is returned unchanged, so height changes jump instantly.
    val reduce = LocalReduceMotion.current
    return if (reduce) this else this.animateContentSize(animationSpec = spring())
}

/** Плавное появление/скрытие блока с реальным раскрытием по высоте. */
@Composable
fun MotionExpandVisibility(
    visible: Boolean,
    modifier: Modifier = Modifier,
    content: @Composable AnimatedVisibilityScope.() -> Unit,
) {
    // Expansion and fade both take 220 ms on enter; on exit the fade ends at 160 ms, before the
    // 200 ms shrink finishes collapsing the height.
    val reduce = LocalReduceMotion.current
    AnimatedVisibility(
        visible = visible,
        modifier = modifier,
        enter = if (reduce) EnterTransition.None
            else expandVertically(tween(220)) + fadeIn(tween(220)),
        exit = if (reduce) ExitTransition.None
            else shrinkVertically(tween(200)) + fadeOut(tween(160)),
        content = content,
    )
}

/**
 * Свайп вправо завершает задачу. Возврат по
 * отпусканию плавный (spring), при «Меньше движения» — без задержек.
 */
@Composable
fun SwipeToComplete(
    onComplete: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    cornerRadius: Dp = 12.dp,
    content: @Composable () -> Unit,
) {
    // With swiping disabled, the content is emitted bare, with no offset, drag handling or
    // remembered state on this path.
    if (!enabled) {
        content()
        return
    }
    val reduce = LocalReduceMotion.current
    // Release threshold as a share of width: a 400 px card completes once dragged at least 300 px.
    val completeFraction = 0.75f
    // Offset in pixels, starting at 0 and kept within 0..widthPx by the drag handler's clamp.
    val offsetX = remember { Animatable(0f) }
    val scope = rememberCoroutineScope()
    // Starts at 1, and onSizeChanged keeps it at least 1, so the progress division never divides
    // by zero, even before measurement.
    var widthPx by remember { mutableStateOf(1) }

    Box(
        modifier = modifier.onSizeChanged { widthPx = it.width.coerceAtLeast(1) },
        contentAlignment = Alignment.TopStart,
    ) {
        // Подложка под карточкой: до порога подсказывает действие, после — означает «сделано».
        val progress = (offsetX.value / (widthPx * completeFraction)).coerceIn(0f, 1f)
        // Backing alpha rises linearly from 0.3 at rest to 1.0 at the threshold; at 150 px of a
        // 400 px card, progress is 0.5 and alpha is 0.65.
        Box(
            Modifier
                .matchParentSize()
                .clip(RoundedCornerShape(cornerRadius))
                .background(Color(0xFF4CAF50).copy(alpha = 0.3f + progress * 0.7f))
                .padding(horizontal = 20.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            // The check mark appears exactly when the offset reaches the threshold, the same
            // condition that triggers completion on release.
            Text(
                text = if (progress >= 1f) "✓" else "→",
                color = Color.White,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
            )
        }

        // Drawn after the backing so it covers it. On release, done is read from the current
        // offset before settleBack begins resetting it.
        Box(
            Modifier
                .offset { IntOffset(offsetX.value.roundToInt(), 0) }
                .draggable(
                    orientation = Orientation.Horizontal,
                    state = rememberDraggableState { delta ->
                        scope.launch {
                            // Every delta is applied in a coroutine because snapTo suspends; the
                            // clamp stops left drags at the start and right drags at the full
                            // width.
                            val next = (offsetX.value + delta).coerceIn(0f, widthPx.toFloat())
                            offsetX.snapTo(next)
                        }
                    },
                    onDragStopped = {
                        val done = offsetX.value >= widthPx * completeFraction
                        settleBack(scope, reduce, offsetX)
                        if (done) onComplete()
                    },
                ),
            contentAlignment = Alignment.TopStart,
        ) { content() }
    }
}

/** Плавный (а при «Меньше движения» — моментальный) возврат на место. */
private fun settleBack(
    scope: CoroutineScope,
    reduce: Boolean,
    offsetX: Animatable<Float, AnimationVector1D>,
) {
    // Launching returns at once, so onDragStopped calls onComplete while the card is still moving
    // back.
    scope.launch {
        // Reduced motion jumps straight to zero; otherwise a default spring animates the return.
        if (reduce) offsetX.snapTo(0f) else offsetX.animateTo(0f, spring())
    }
}
