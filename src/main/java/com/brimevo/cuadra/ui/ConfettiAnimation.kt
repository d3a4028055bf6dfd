/*
 * Animates confetti from its current value to 1 over 1600 ms, and nothing resets it first.
 */
package com.brimevo.cuadra.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

suspend fun playConfettiAnimation(confetti: Animatable<Float, AnimationVector1D>) {
    confetti.animateTo(1f, tween(1600))
}
