package com.draneren.smarttimetable.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Pops the eyes fully open ([react] -> 1) while the avatar hops once — up
 * [hopHeight] px and back to ground ([hopPx] 0..-h..0). Both run concurrently;
 * the hop is a fixed-duration tween up followed by a spring back down.
 */
fun CoroutineScope.animateReaction(
    react: Animatable<Float, AnimationVector1D>,
    hopPx: Animatable<Float, AnimationVector1D>,
    hopHeight: Float,
) {
    // Eyes snap open with a stiff, bouncy spring.
    launch { react.animateTo(1f, spring(dampingRatio = 0.35f, stiffness = 1500f)) }
    // Rise with a decelerating tween (FastOutSlowIn = fast start, soft apex),
    // then drop back to the ground with a spring.
    launch {
        // Negative offset means upward, so the apex is at -hopHeight. If this coroutine is
        // cancelled mid-rise, the spring below never runs and the avatar stays off the ground.
        hopPx.animateTo(-hopHeight, tween(durationMillis = 130, easing = FastOutSlowInEasing))
        // The descent must follow the rise, so it waits on the first call. Damping 0.4 lets the
        // avatar overshoot past 0 and settle, giving a small landing bounce.
        hopPx.animateTo(0f, spring(dampingRatio = 0.4f, stiffness = 400f))
    }
}
