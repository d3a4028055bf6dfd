package com.brimevo.cuadra.ui

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brimevo.cuadra.data.Gamification
import com.brimevo.cuadra.data.Report
import com.brimevo.cuadra.data.ReportStore
import kotlinx.coroutines.CoroutineScope

// Buttons of the report dialog. Both vote buttons close the dialog and then
// ask for a verified e-mail before the vote is cast.
@Composable
private fun voteButtons(
    report: Report,
    scope: CoroutineScope,
    store: ReportStore,
    gamification: Gamification,
    selected: MutableState<Report?>,
    isMine: Boolean,
    votes: SnapshotStateList<Report>,
    upCount: MutableIntState,
    downCount: MutableIntState,
    myVote: MutableState<String?>,
    submitting: MutableState<Boolean>,
    lastVote: MutableState<String?>,
    canVote: Boolean,
    pulse: Animatable<Float, AnimationVector1D>,
    dialogText: MutableState<String>,
    dialogAction: MutableState<() -> Unit>,
) {
    // When voting is not allowed outright, each vote button goes through needVerified; the else
    // branch offers only a close button.
    if (!canVote) {
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            TextButton(
                onClick = {
                    setSelectedReport(selected, null)
                    needVerified(store, dialogText, dialogAction, "Para confirmar reportes pedimos un correo verificado: así un bot no puede inflar ni hundir un reporte.") {
                        // castVote runs only as the continuation handed to needVerified, and the
                        // selection is already null by then, so the report dialog is closed before
                        // any vote is cast.
                        castVote(scope, selected, store, report, gamification, upCount, isMine, downCount, myVote, votes, submitting, lastVote, pulse, up = true)
                    }
                },
            ) { }
            TextButton(
                onClick = {
                    setSelectedReport(selected, null)
                    needVerified(store, dialogText, dialogAction, "Para confirmar reportes pedimos un correo verificado: así un bot no puede inflar ni hundir un reporte.") {
                        castVote(scope, selected, store, report, gamification, upCount, isMine, downCount, myVote, votes, submitting, lastVote, pulse, up = false)
                    }
                },
            ) { }
            // The third button only clears the selection and never votes.
            TextButton(
                onClick = { setSelectedReport(selected, null) },
            ) { }
        }
    } else {
        TextButton(onClick = { setSelectedReport(selected, null) }) { }
    }
}

/**
 * True when any output is wired, USB, hearing-aid or Bluetooth (A2DP or SCO); the built-in speaker
 * and earpiece never match, so a phone with nothing attached gives false.
 */
private fun headphonesOn(ctx: Context): Boolean =
    ctx.getSystemService(AudioManager::class.java)
        .getDevices(AudioManager.GET_DEVICES_OUTPUTS)
        .any { device ->
            device.type in setOf(
                AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
                AudioDeviceInfo.TYPE_WIRED_HEADSET,
                AudioDeviceInfo.TYPE_USB_HEADSET,
                AudioDeviceInfo.TYPE_HEARING_AID,
                AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
                AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
            )
        }

@Composable
private fun OfflineBanner(text: String, modifier: Modifier = Modifier, onRetry: () -> Unit) {
    // Top, end and bottom padding stay at 4dp because the Retry text carries its own 12dp padding
    // for a larger tap area.
    Row(
        modifier.fillMaxWidth().glass(RoundedCornerShape(16.dp), haze = true).padding(start = 14.dp, top = 4.dp, end = 4.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(8.dp).clip(CircleShape).background(Palette.amber))
        Spacer(Modifier.width(10.dp))
        // weight(1f) gives the message the leftover width, so long text wraps instead of pushing
        // Retry off the row.
        Text(text, modifier = Modifier.weight(1f), color = Palette.text, fontSize = 12.sp, lineHeight = 15.sp)
        // One interaction source feeds both pressScale and clickable; with indication null, the
        // 0.94 scale is the only press feedback.
        val source = rememberInteraction()
        Text(
            "Reintentar",
            modifier = Modifier
                .pressScale(source, 0.94f)
                .clip(CircleShape)
                .clickable(interactionSource = source, indication = null, onClick = onRetry)
                .padding(horizontal = 12.dp, vertical = 12.dp),
            color = Palette.sky,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
