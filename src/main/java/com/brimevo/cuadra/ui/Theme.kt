package com.brimevo.cuadra.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

/**
 * Clipping comes before the background so the fill follows the shape's corners. The border is
 * given the same shape so its outline matches.
 */
fun Modifier.glass(shape: Shape = RoundedCornerShape(22.dp), strong: Boolean = false): Modifier =
    this.clip(shape)
        .background(if (strong) Palette.glassStrong else Palette.glass)
        .border(1.dp, Palette.borderGradient, shape)

/**
 * Uses composed so each call site keeps its own pressed state and animation. Shrinks to
 * pressedScale while pressed and springs back to 1f. A damping ratio below 1 lets it overshoot
 * slightly.
 */
fun Modifier.pressScale(source: MutableInteractionSource, pressedScale: Float = 0.94f): Modifier = composed {
    val pressed by source.collectIsPressedAsState()
    val scale by animateFloatAsState(
        targetValue = if (pressed) pressedScale else 1f,
        animationSpec = spring(dampingRatio = 0.45f, stiffness = 600f),
        label = "press"
    )
    this.scale(scale)
}

/**
 * Remembered so the same source survives recomposition and can be shared by clickable and
 * pressScale.
 */
@Composable
fun rememberInteraction(): MutableInteractionSource = remember { MutableInteractionSource() }
