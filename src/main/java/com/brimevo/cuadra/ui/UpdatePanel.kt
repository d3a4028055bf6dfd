/*
 * Renders a modal prompt for an Updater.Release that shows notes, download size, a one-time
 * permission notice, download progress and a mandatory warning. The caller owns all state: it
 * passes downloading, progress and permissionPending in, and gets the user's choice back through
 * onUpdate, onGrantPermission or onLater. While a download runs, both buttons are hidden and
 * dismissal is ignored. A mandatory release also hides "Después" and blocks dismissal, so the
 * confirm button is the only way forward.
 */
package com.brimevo.cuadra.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brimevo.cuadra.data.Updater
import java.util.Locale

/**
 * Diálogo "hay una versión nueva", con notas, tamaño y progreso de descarga.
 */
@Composable
fun UpdateDialog(release: Updater.Release,
    downloading: Boolean,
    progress: Float,
    permissionPending: Boolean,
    onUpdate: () -> Unit,
    onGrantPermission: () -> Unit,
    onLater: () -> Unit) {
    // Back or outside taps reach onLater only when no download is running and the release is not
    // mandatory; otherwise the request is ignored and the dialog stays open.
    AlertDialog(
        onDismissRequest = { if (!downloading && !release.mandatory) onLater() },
        title = {
            Text("Nueva versión ${release.versionName}", color = Palette.text, fontWeight = FontWeight.Black)
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (release.notes.isNotBlank()) {
                    Text(release.notes, color = Palette.text, fontSize = 14.sp, lineHeight = 19.sp)
                }
                // size is treated as bytes, and zero or negative hides the line. For example,
                // 5242880 / 1024 / 1024 = 5.0, and the es-CO locale formats it with a decimal
                // comma as "5,0 MB".
                if (release.size > 0) {
                    val mb = release.size / 1024f / 1024f
                    Text(
                        String.format(Locale("es", "CO"), "%.1f MB", mb),
                        color = Palette.muted, fontSize = 12.sp
                    )
                }
                if (permissionPending) {
                    Text(
                        "Android pedirá permiso para instalar actualizaciones de Cuadra Segura. Es una sola vez.",
                        color = Palette.amber, fontSize = 12.sp
                    )
                }
                if (downloading) {
                    Spacer(Modifier.height(4.dp))
                    Box(
                        modifier = Modifier
                            .fillMaxWidth().height(8.dp).clip(CircleShape)
                            .background(Palette.rim)
                    ) {
                        // Progress is clamped to 0.02..1 so the fill is still a visible sliver at
                        // 0 and never overflows the track; 0.0 draws 2% width and 1.3 draws the
                        // full width.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth(progress.coerceIn(0.02f, 1f))
                                .height(8.dp).clip(CircleShape)
                                .background(Palette.mintGradient)
                        )
                    }
                    // The label uses the raw, unclamped progress truncated toward zero, so 0.999
                    // shows 99% and out-of-range values are shown as they are.
                    Text(
                        "Descargando… ${(progress * 100).toInt()}%",
                        color = Palette.muted, fontSize = 12.sp,
                        modifier = Modifier.padding(top = 6.dp)
                    )
                }
                if (release.mandatory) {
                    Text(
                        "Esta actualización es obligatoria.",
                        color = Palette.coral, fontSize = 12.sp, fontWeight = FontWeight.Bold
                    )
                }
            }
        },
        confirmButton = {
            if (!downloading) {
                // The same interaction source is passed to pressScale and clickable so both see
                // this button's presses; indication = null turns off the default ripple.
                val src = rememberInteraction()
                Text(
                    if (permissionPending) "Permitir e instalar" else "Actualizar",
                    modifier = Modifier
                        .pressScale(src, pressedScale = 0.96f)
                        .clip(RoundedCornerShape(14.dp))
                        .background(Palette.mintGradient)
                        .clickable(interactionSource = src, indication = null) {
                            // The label and the action both switch on permissionPending, so while
                            // it is pending a tap asks for permission instead of starting the
                            // update.
                            if (permissionPending) onGrantPermission() else onUpdate()
                        }
                        .padding(horizontal = 18.dp, vertical = 12.dp),
                    color = Color(0xFF062A1C), fontWeight = FontWeight.Black, fontSize = 14.sp,
                    textAlign = TextAlign.Center
                )
            }
        },
        dismissButton = {
            if (!downloading && !release.mandatory) {
                // Hidden under the same conditions that make onDismissRequest ignore dismissal, so
                // both ways out of the dialog agree.
                val src = rememberInteraction()
                Text(
                    "Después",
                    color = Palette.muted, fontSize = 14.sp,
                    modifier = Modifier
                        .clickable(interactionSource = src, indication = null, onClick = onLater)
                        .padding(horizontal = 14.dp, vertical = 12.dp)
                )
            }
        },
        containerColor = Palette.ink2,
    )
}
