/*
 * Shake detection and a report dialog share one flag, ReportProblemUi.open. ShakeToReport watches
 * the accelerometer and sets the flag when it sees two strong peaks close together.
 * ReportProblemDialog is shown only while the flag is true. It collects a description and an
 * optional contact, then calls Feedback.sendReport in a coroutine. It clears the flag on success
 * and shows an error on failure.
 */
package com.brimevo.cuadra.ui

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brimevo.cuadra.data.Feedback
import kotlin.math.sqrt
import kotlinx.coroutines.launch

// Agitar el teléfono abre el diálogo de reporte; el sensor solo escucha
// mientras active es true (DisposableEffect con key=active).
@Composable
fun ShakeToReport(active: Boolean) {
    val context = LocalContext.current
    // Keyed on active, so flipping it runs onDispose (which unregisters the old listener) before
    // the block runs again.
    DisposableEffect(active) {
        // When inactive, nothing is registered and disposal is a no-op.
        if (!active) return@DisposableEffect onDispose { }
        val sm = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val accel = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        // Threshold in multiples of gravity; a phone lying still reads about 1.
        val SHAKE_G = 2.7f
        val PEAK_GAP_MS = 150L
        val WINDOW_MS = 1000L
        val REARM_MS = 5000L
        var lastPeak = 0L
        var peakCount = 0
        var lastFire = 0L
        val listener = object : SensorEventListener {
            override fun onSensorChanged(e: SensorEvent) {
                // Vector length divided by gravity; for example (0, 0, 9.81) gives 1.0, while a
                // sharp shake must reach 2.7 or more.
                val gMag = sqrt(e.values[0] * e.values[0] + e.values[1] * e.values[1] + e.values[2] * e.values[2]) / SensorManager.GRAVITY_EARTH
                if (gMag < SHAKE_G) return
                val now = System.currentTimeMillis()
                // Readings within 150 ms of the last peak count as the same peak. lastPeak is not
                // updated here, so a long spike does not extend the gap.
                if (now - lastPeak < PEAK_GAP_MS) return
                // Example: the first peak gives 1, because lastPeak starts at 0. A peak 400 ms
                // later gives 2, but one 1200 ms later restarts the count at 1.
                peakCount = if (now - lastPeak < WINDOW_MS) peakCount + 1 else 1
                lastPeak = now
                // Fires only on the second peak, at least 5 s after the last opening, and only
                // while the dialog is closed; resetting peakCount requires two fresh peaks next
                // time.
                if (peakCount >= 2 && now - lastFire > REARM_MS && !ReportProblemUi.open) {
                    lastFire = now
                    peakCount = 0
                    ReportProblemUi.open = true
                }
            }
            override fun onAccuracyChanged(s: Sensor?, a: Int) { }
        }
        // Without an accelerometer nothing is registered, but onDispose still calls
        // unregisterListener.
        if (accel != null) sm.registerListener(listener, accel, SensorManager.SENSOR_DELAY_UI)
        onDispose { sm.unregisterListener(listener) }
    }
}

@Composable
fun ReportProblemDialog() {
    // Returning before the remember calls drops their state when the dialog closes, so a reopened
    // dialog starts empty.
    if (!ReportProblemUi.open) return
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var text by remember { mutableStateOf("") }
    var contact by remember { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }

    // Taps outside the dialog are ignored while a send is running.
    AlertDialog(
        onDismissRequest = { if (!sending) ReportProblemUi.open = false },
        containerColor = Palette.ink2,
        title = { Text("Reportar un problema") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    "¿Qué pasó? Cuéntanos qué estabas haciendo. Se envía con el modelo de tu celular y la versión de la app, nada más.",
                    color = Palette.muted, fontSize = 13.sp,
                )
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = it.take(4000) },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 110.dp),
                    enabled = !sending,
                    label = { Text("Describe el problema") },
                )
                OutlinedTextField(
                    value = contact,
                    onValueChange = { contact = it.take(120) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !sending,
                    label = { Text("Correo o @usuario (opcional)") },
                    singleLine = true,
                )
                // Copied to a local so the null check can smart-cast the delegated state.
                val e = err
                if (e != null) Text(e, color = Palette.coral, fontSize = 12.sp)
            }
        },
        confirmButton = {
            Button(
                enabled = !sending && text.isNotBlank(),
                onClick = {
                    sending = true; err = null
                    scope.launch {
                        try {
                            // A blank contact is sent as null; the screen value comes from the
                            // shared object.
                            Feedback.sendReport(
                                text.trim(),
                                ReportProblemUi.screen,
                                contact.trim().ifEmpty { null },
                            )
                            ReportProblemUi.open = false
                            Toast.makeText(context, "¡Gracias! Lo revisamos.", Toast.LENGTH_SHORT).show()
                        } catch (ex: Exception) {
                            // Any exception keeps the dialog open with the typed text, so the user
                            // can retry.
                            err = "No se pudo enviar. Revisa tu conexión e intenta de nuevo."
                        }
                        // Runs after both success and failure, re-enabling the fields and buttons.
                        sending = false
                    }
                },
            ) { Text(if (sending) "…" else "Enviar") }
        },
        dismissButton = {
            TextButton(onClick = { ReportProblemUi.open = false }) { Text("Cancelar") }
        },
    )
}
