package com.brimevo.cuadra.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brimevo.cuadra.data.Api
import com.brimevo.cuadra.data.Settings
import kotlinx.coroutines.launch

/// Full-screen arrival card: a scaled check chip over two bursts, with the
/// destination texts below. Tapping anywhere dismisses it.
@Composable
private fun AnimatedVisibilityScope.ArrivedOverlay(
    destination: Pair<String, String>?,
    onDismiss: () -> Unit,
) {
    // One-shot entrance animations: burst progress and check-chip scale.
    val anim = remember { Animatable(0f) }
    val chipScale = remember { Animatable(0.4f) }
    // Keyed on Unit, so the entrance runs once each time the overlay enters composition and is not
    // restarted by recomposition.
    LaunchedEffect(Unit) {
        pulseAnimation(chipScale, anim)
    }

    // The click covers the whole screen, so a tap anywhere dismisses it. When destination is null,
    // the spoken text ends with an empty string.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color(0xD905070A))
            .clickable { onDismiss() }
            .semantics { contentDescription = "Llegaste bien. ${destination?.second ?: ""}" },
        contentAlignment = Alignment.Center,
    ) {
        // Two bursts behind the chip.
        Burst(anim.value, Palette.mint, rays = 44, seed = 21)
        // The second burst runs 15% ahead of the first but is held below 1. For example, anim 0.9
        // gives 1.035, which is capped to 0.999.
        Burst((anim.value * 1.15f).coerceAtMost(0.999f), Palette.sky, rays = 24, seed = 5)

        Column(
            modifier = Modifier.padding(32.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                modifier = Modifier
                    .size(112.dp)
                    .scale(chipScale.value)
                    .clip(CircleShape)
                    .background(Palette.mintGradient),
                contentAlignment = Alignment.Center,
            ) {
                Text("✓", color = Color(0xFF062A1C), fontSize = 58.sp, fontWeight = FontWeight.Black)
            }
            Text("Llegaste bien", color = Palette.text, fontSize = 34.sp, fontWeight = FontWeight.Black, modifier = Modifier.padding(top = 18.dp))
            Text(destination?.first ?: "", color = Palette.muted, fontSize = 15.sp, maxLines = 1)
            Text(destination?.second ?: "", color = Palette.mint, fontSize = 16.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 10.dp))
            Text("Toca para seguir", color = Palette.muted, fontSize = 12.sp, modifier = Modifier.padding(top = 22.dp))
        }
    }
}

/// Sends the acknowledgement for an incoming alert in the background.
private fun alertSyncLaunch(
    scope: kotlinx.coroutines.CoroutineScope,
    alert: Api.Alert, settings: Settings, session: SnapshotStateList<*>,
) {
    // Fire-and-forget. The caller does not wait for the acknowledgement.
    scope.launch { sendAlertAck(alert, settings, session) }
}

private fun alertDialLaunch(
    scope: kotlinx.coroutines.CoroutineScope,
    ctx: Context, alert: Api.Alert, settings: Settings,
) {
    scope.launch { notifyAlertDialed(alert, settings) }
    // ACTION_DIAL only opens the dialer with the number filled in and does not place the call. The
    // report above is launched first, so it does not wait on the dialer.
    ctx.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:123")))
}

/// Local full-screen alert confirmation: mark the trip confirmed, clear the
/// shown alert and report the confirmation in the background.
private fun confirmAlert(
    alertToConfirm: Api.Alert,
    scope: kotlinx.coroutines.CoroutineScope,
    confirmed: MutableState<Set<String>>,
    alert: MutableState<Api.Alert?>,
    settings: Settings,
) {
    // Adding a tripId already present leaves the set equal. Assigning a new set is what makes the
    // state change visible. The UI updates before the background report runs.
    confirmed.value = confirmed.value + alertToConfirm.tripId
    alert.value = null
    scope.launch { confirmAlertTrip(alertToConfirm, settings) }
}
