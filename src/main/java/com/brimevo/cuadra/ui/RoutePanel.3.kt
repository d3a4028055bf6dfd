package com.brimevo.cuadra.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brimevo.cuadra.data.Api

// Draws the search results list inside an animated panel and maps place kinds to emoji.

@Composable
private fun AnimatedVisibilityScope.SearchBarContent(
    places: List<Api.Place>, onPick: (Api.Place) -> Unit) {
    Column(Modifier.padding(top = 6.dp).fillMaxWidth()
        .glass(RoundedCornerShape(18.dp), intense = true).padding(vertical = 4.dp)) {
        // At most five results are shown. An empty list leaves only the attribution line below.
        places.take(5).forEach { p ->
            Row(Modifier.fillMaxWidth().clickable { onPick(p) }
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Text(kindEmoji(p.kind), fontSize = 16.sp)
                Spacer(Modifier.width(10.dp))
                // The weight gives the text whatever width remains after the emoji, so single-line
                // names are clipped instead of widening the row.
                Column(Modifier.weight(1f)) {
                    Text(p.name, color = Palette.text, fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold, maxLines = 1)
                    // A blank detail adds no second line, keeping the row compact.
                    if (p.detail.isNotBlank()) Text(p.detail, color = Palette.muted,
                        fontSize = 11.sp, maxLines = 1)
                }
            }
        }
        Text("Búsqueda: OpenStreetMap · Photon", color = Palette.muted, fontSize = 9.sp,
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 4.dp))
    }
}

/**
 * Matching is case-sensitive substring search, and the first matching branch wins, so order
 * matters: "bus_station" hits the stop branch before any later one. Anything unmatched, including
 * an empty kind, gets the pin.
 */
private fun kindEmoji(kind: String): String = when {
    kind.contains("station") || kind.contains("bus") -> "🚏"
    kind.contains("restaurant") || kind.contains("cafe") || kind.contains("bar") -> "🍽️"
    kind.contains("university") || kind.contains("school") -> "🎓"
    kind.contains("hospital") || kind.contains("clinic") -> "🏥"
    kind.contains("mall") || kind.contains("shop") || kind.contains("store") -> "🛍️"
    kind.contains("park") || kind.contains("square") || kind.contains("pedestrian") -> "🌳"
    kind.contains("house") || kind.contains("residential") || kind.contains("street") -> "🏠"
    else -> "📍"
}
