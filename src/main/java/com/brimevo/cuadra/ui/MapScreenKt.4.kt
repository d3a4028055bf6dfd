package com.brimevo.cuadra.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brimevo.cuadra.data.Gamification

// Level-up card shown inside an animated visibility block: it runs a burst
// animation and shows the level's emoji, name and a hint. Tapping it clears
// the current level.
@Composable
private fun AnimatedVisibilityScope.LevelUpCard(state: MutableState<Gamification.Level?>) {
    val lvl = currentLevel(state)
    val progress = remember { Animatable(0f) }
    LaunchedEffect(lvl) {
        // The Animatable is remembered across recompositions, so it must be reset to 0 whenever
        // the level changes; otherwise a second level would start at 1 and its burst would never
        // replay.
        progress.snapTo(0f)
        progress.animateTo(1f)
    }

    Box(
        modifier = Modifier.fillMaxSize().background(Color(0xCC05070A)).clickable { setCurrentLevel(state, null) },
        contentAlignment = Alignment.Center
    ) {
        Burst(progress.value, Palette.violet, Modifier, 40, 99)
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // The scale targets 1 while a level is present and 0.4 once it is cleared. The low
            // damping lets the spring overshoot before settling.
            val scale by animateFloatAsState(
                targetValue = if (lvl != null) 1f else 0.4f,
                animationSpec = spring(dampingRatio = 0.4f, stiffness = 200f),
                label = "lv"
            )
            // At full scale the emoji is 72sp, and at 0.4 it is 28.8sp. A null level shows empty
            // text while the card is still visible.
            Text(lvl?.emoji ?: "", fontSize = (72f * scale).sp)
            Text("¡Nuevo nivel!", color = Palette.violet, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Text(
                lvl?.name ?: "",
                color = Palette.text,
                fontSize = 36.sp,
                fontWeight = FontWeight.Black
            )
            Text(
                "Toca para seguir",
                color = Palette.muted,
                fontSize = 12.sp,
                modifier = Modifier.padding(top = 18.dp)
            )
        }
    }
}
