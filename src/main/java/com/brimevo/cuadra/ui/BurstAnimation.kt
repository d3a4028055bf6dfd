/*
 * Snaps the burst value to 0 and then animates it to 1 over 1400 ms, so each call replays it.
 */
package com.brimevo.cuadra.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

suspend fun playBurstAnimation(lvBurst: Animatable<Float, AnimationVector1D>) {
    lvBurst.snapTo(0f)
    lvBurst.animateTo(1f, tween(1400))
}
