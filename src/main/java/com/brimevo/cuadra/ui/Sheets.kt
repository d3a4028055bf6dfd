/*
 * Builds the bottom-sheet piece for choosing what to report, plus two small reusable bits.
 * ReportSheet shows a modal sheet with a two-column grid holding one card per ReportType entry.
 * Each card slides in after a delay that grows with its index. Tapping a card passes its type to
 * onPick, and dismissing the sheet calls onDismiss. The sheet never hides itself after a pick, so
 * the caller owns sheetState and decides when to close it. SheetHandle and Pill stand alone and
 * share the Palette colours.
 */
package com.brimevo.cuadra.ui

import android.graphics.Color as AndroidColor
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brimevo.cuadra.data.ReportType

/**
 * Only the top corners are rounded, so the sheet sits flat against the bottom edge of the screen.
 */
private val sheetShape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp)

/** Hoja para elegir qué reportar: botones grandes, con pegatinas animadas. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReportSheet(
  sheetState: SheetState,
  onDismiss: () -> Unit,
  onPick: (ReportType) -> Unit,
) {
  ModalBottomSheet(
    onDismissRequest = onDismiss,
    sheetState = sheetState,
    shape = sheetShape,
    containerColor = Color(0xFF10141C),
    dragHandle = { BottomSheetDefaults.DragHandle(color = Palette.muted) },
  ) {
    Column(Modifier.padding(horizontal = 18.dp).padding(bottom = 24.dp)) {
      Text("¿Qué pasó?", fontSize = 26.sp, fontWeight = FontWeight.Black, color = Palette.text)
      Text(
        "Un toque. Sin texto ni fotos públicas. Caduca solo y nunca marca un barrio.",
        color = Palette.muted,
        fontSize = 13.sp,
        modifier = Modifier.padding(top = 2.dp, bottom = 14.dp),
      )
      // The fixed height sets the grid's visible area. Cards that do not fit scroll inside the
      // grid rather than stretching the sheet.
      LazyVerticalGrid(
        columns = GridCells.Fixed(2),
        modifier = Modifier.height(540.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
      ) {
        // The transition state starts hidden with its target set to visible, so AnimatedVisibility
        // plays the enter animation on first composition. The remember call stops it replaying on
        // recomposition. A card that scrolls out of the lazy grid and back gets a new state and
        // animates again. As an example, index 4 starts after 4 × 45 = 180 ms and slides up from a
        // third of its own height.
        itemsIndexed(ReportType.entries) { index, type ->
          val shown = remember { MutableTransitionState(false).apply { targetState = true } }
          // Entrada escalonada en cascada, como pegatinas que aparecen.
          AnimatedVisibility(
            visibleState = shown,
            enter = fadeIn(tween(220, delayMillis = index * 45)) +
              slideInVertically(tween(320, delayMillis = index * 45), initialOffsetY = { it / 3 }),
          ) {
            // The same interaction source feeds pressScale and clickable, so pressing a card
            // shrinks it to 0.92. With indication set to null, the scale is the only press
            // feedback and no ripple is drawn.
            val src = rememberInteraction()
            // parseColor throws IllegalArgumentException on a string it cannot parse, so every
            // ReportType color must be a valid colour string.
            val accent = Color(AndroidColor.parseColor(type.color))
            Column(
              modifier = Modifier
                .pressScale(src, 0.92f)
                .clip(RoundedCornerShape(20.dp))
                .background(Color(0xFF1A1F2B))
                .clickable(interactionSource = src, indication = null) { onPick(type) }
                .padding(14.dp),
            ) {
              Box(
                modifier = Modifier
                  .size(46.dp)
                  .clip(CircleShape)
                  .background(accent.copy(alpha = 0.18f)),
                contentAlignment = Alignment.Center,
              ) {
                Text(type.emoji, fontSize = 24.sp)
              }
              Spacer(Modifier.height(10.dp))
              Text(
                type.label,
                color = Palette.text,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 18.sp,
              )
              Text(
                when {
                  !type.public -> "Privado · mejora el mapa"
                  type == ReportType.TESTIGO -> "Como testigo · avisa a quien esté cerca"
                  type.needsCorroboration -> "Visible tras 1 confirmación"
                  type.coarse -> "Por cuadra · +${type.publishDelayMin} min"
                  else -> "Caduca en ${type.ttlMinutes / 60} h"
                },
                color = accent.copy(alpha = 0.9f),
                fontSize = 11.sp,
                modifier = Modifier.padding(top = 3.dp),
              )
            }
          }
        }
      }
    }
  }
}

/** Asa de arrastre de las hojas de abajo. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SheetHandle() {
  // Gives sheets built elsewhere the same muted handle that ReportSheet passes as its dragHandle.
  BottomSheetDefaults.DragHandle(color = Palette.muted)
}

/** Etiqueta pastel reutilizable. */
@Composable
fun Pill(text: String, color: Color, modifier: Modifier = Modifier) {
  // The tint is the text colour at 14% alpha, so a single colour sets both. Clipping before the
  // background makes the capsule shape, and padding applied after the background stays inside the
  // tint.
  Text(
    text,
    color = color,
    fontSize = 11.sp,
    fontWeight = FontWeight.SemiBold,
    modifier = modifier
      .clip(CircleShape)
      .background(color.copy(alpha = 0.14f))
      .padding(horizontal = 10.dp, vertical = 4.dp),
  )
}
