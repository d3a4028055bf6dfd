/*
 * Runs confetti in a child coroutine while the pop springs to 1, so both animations play at the
 * same time.
 */
package com.brimevo.cuadra.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

suspend fun CoroutineScope.triggerPopAndConfetti(
    pop: Animatable<Float, AnimationVector1D>,
    confetti: Animatable<Float, AnimationVector1D>,
) {
    // Because launch returns at once, the pop starts without waiting for the confetti.
    launch { confetti.animateTo(1f, tween(1600)) }
    // A damping ratio below 1 makes the pop overshoot 1 before it settles.
    pop.animateTo(1f, spring(dampingRatio = 0.42f, stiffness = 220f))
}
