package com.brimevo.cuadra.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brimevo.cuadra.data.Api

// Tapping the already selected tab opens the help dialog instead of reselecting it.
private fun onTabIndexSelected(i: Int, selected: Int, onIdx: (Int) -> Unit, showHelp: MutableState<Boolean>) {
    if (i == selected) showHelp.value = true else onIdx(i)
}

private fun SemanticsPropertyReceiver.closeRoutesSemantics() {
    contentDescription = "Cerrar rutas"
}

/**
 * The callback receives the inverse of the current value.
 */
private fun onToggle(onChange: (Boolean) -> Unit, current: Boolean) = onChange(!current)

@Composable
private fun RouteSheetCloseButton(showHelp: MutableState<Boolean>) {
    // This clears the same flag that tapping the already selected tab sets.
    TextButton(onClick = { showHelp.value = false }) {
        Text("Cerrar", color = Palette.accent, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun RouteCard(r: Api.Route, on: Boolean, modifier: Modifier, onClick: () -> Unit) {
    // One interaction source feeds both pressScale and clickable, and clickable draws no
    // indication, so the scale is the card's only press feedback.
    val inter = rememberInteraction()
    val col = safetyColor(r.safety)
    // Only the label fades: it sits at 60% opacity when the card is not selected and springs back
    // to full opacity when it is.
    val alpha by animateFloatAsState(targetValue = if (on) 1f else 0.6f,
        animationSpec = spring(), label = "rc")
    // Selected cards take the route's safety colour at 18% alpha as background; unselected ones
    // all share the same faint white.
    Column(
        modifier
            .pressScale(inter, 0.96f)
            .clip(RoundedCornerShape(16.dp))
            .background(if (on) col.copy(alpha = 0.18f) else Color(0x14FFFFFF))
            .clickable(interactionSource = inter, indication = null, onClick = onClick)
            .padding(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The score text is centred over the ring drawn in the same 46dp box.
        Box(Modifier.size(46.dp), contentAlignment = Alignment.Center) {
            Canvas(Modifier.fillMaxSize()) { drawSafetyRing(col, r, this) }
            Text("${r.safety}", color = Palette.text, fontSize = 14.sp, fontWeight = FontWeight.Black)
        }
        Spacer(Modifier.height(6.dp))
        Text(r.label, color = Palette.text.copy(alpha = alpha), fontSize = 12.sp, fontWeight = FontWeight.Black,
            maxLines = 1)
        Text("${r.minutes} min", color = col, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        Text(safetyWord(r.safety), color = Palette.muted, fontSize = 10.sp, maxLines = 1)
    }
}
