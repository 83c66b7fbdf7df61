package com.draneren.smarttimetable.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Springs the avatar's gaze toward ([tx], [ty]), animating the X and Y
 * components concurrently in separate coroutines.
 */
fun CoroutineScope.animateGaze(
    gazeX: Animatable<Float, AnimationVector1D>, tx: Float,
    gazeY: Animatable<Float, AnimationVector1D>, ty: Float,
) {
    // Each axis runs in its own coroutine so X and Y settle together. A new animateTo on the same
    // Animatable cancels its previous run, so repeated calls retarget smoothly without stacking.
    launch { gazeX.animateTo(tx, spring(dampingRatio = Spring.DampingRatioNoBouncy, stiffness = 200f)) }
    // Same no-bounce spring and stiffness as X, so a diagonal move stays on a straight path.
    launch { gazeY.animateTo(ty, spring(dampingRatio = Spring.DampingRatioNoBouncy, stiffness = 200f)) }
}
