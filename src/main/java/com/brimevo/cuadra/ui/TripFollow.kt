/*
 * Renders a floating card that follows a contact's trip and maps trip status strings to display
 * values. `tripStatus` turns a status into a Spanish label and a marker color. `tripStatusHex`
 * gives a hex color string for the same statuses. `TripFollowCard` reads a nullable
 * `Api.TripView`, where null means the trip is still loading. It calls `tripStatus` to draw the
 * status dot and label, and passes the close and call-123 taps back to the caller through its
 * callbacks.
 */
package com.brimevo.cuadra.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brimevo.cuadra.data.Api
import com.brimevo.cuadra.data.Words

/** Estado visible de un trayecto en curso → etiqueta en español + color del marcador. */
fun tripStatus(status: String): Pair<String, Color> = when (status) {
    "a_salvo"  -> "✅ Está a salvo"                to Palette.mint
    "alerta"   -> "⚠ No respondió al chequeo de seguridad" to Palette.coral
    "SOS"      -> "🚨 Pidió ayuda (SOS)"            to Palette.coral
    "silencio" -> "Sin señal del celular"           to Palette.coral
    "detenido" -> "Lleva varios minutos sin moverse" to Color(0xFFFF7A45)
    "fuera_de_ruta" -> "Se salió de la ruta"        to Palette.amber
    "retrasado" -> "Va con retraso"                 to Palette.amber
    "llegó" -> "✅ Llegó bien"                       to Palette.mint
    "en_camino" -> "En camino"                      to Palette.mint
    "cancelado" -> "Terminó el trayecto"            to Palette.muted
    else        -> "Trayecto terminado"             to Palette.muted
}

/**
 * Only five status strings get their own value here; "a_salvo", "llegó", "en_camino", "cancelado"
 * and any unknown status all fall to the else branch. The "detenido" string carries the same
 * digits as the `Color` literal that `tripStatus` uses for that status.
 */
fun tripStatusHex(status: String) = when (status) {
    "SOS", "alerta", "silencio" -> "#FF5C5C"
    "detenido" -> "#FF7A45"
    "fuera_de_ruta" -> "#FFB020"
    "retrasado" -> "#FFB020"
    else -> "#5CC8FF"
}

/** Tarjeta flotante con un contacto que sigue en su trayecto: estado, qué tan frescos
 *  están sus datos y dos acciones: llamar al 123 y dejar de seguirlo. */
@Composable
fun TripFollowCard(
    view: Api.TripView?,
    warning: String?,
    onCall123: () -> Unit,
    onClose: () -> Unit, modifier: Modifier = Modifier,
) {
    // Every section below stacks in this one column. The header row always shows, the detail block
    // needs a non-null view, and the warning shows on its own.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .glass(RoundedCornerShape(26.dp), strong = true)
            .padding(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A null view shows a small spinner in place of the colored status dot. With a null
            // view the title reads "Abriendo el trayecto…", and the close button is the only
            // action.
            if (view == null) {
                CircularProgressIndicator(
                    modifier = Modifier.size(14.dp),
                    color = Palette.sky,
                    strokeWidth = 2.dp,
                )
            } else {
                // The dot color is the second part of `tripStatus`, so it always matches the color
                // of the status label below the title.
                Box(
                    Modifier
                        .size(12.dp)
                        .clip(CircleShape)
                        .background(tripStatus(view.status).second),
                )
            }
            Spacer(Modifier.width(10.dp))
            // `weight(1f)` gives this column all the width left between the dot and the 40dp close
            // button.
            Column(Modifier.weight(1f)) {
                val title = if (view != null) {
                    val from = view.fromName ?: "Tu contacto"
                    // A destination named exactly "SOS" is dropped from the title. For example, a
                    // null `fromName` with `destName` "SOS" gives just "Tu contacto", while
                    // `destName` "Casa" gives "Tu contacto va a Casa".
                    val dest = view.destName?.takeIf { it != "SOS" }
                    from + (dest?.let { " va a $it" } ?: "")
                } else {
                    "Abriendo el trayecto…"
                }
                Text(
                    title,
                    color = Palette.text, fontSize = 17.sp, fontWeight = FontWeight.Black,
                    maxLines = 1,
                )
                if (view != null) {
                    Text(
                        tripStatus(view.status).first,
                        color = tripStatus(view.status).second, fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
            // The same interaction source goes to both `pressScale` and `clickable`, so presses on
            // the button drive the scale effect. With `indication` set to null, that scale is the
            // only press feedback.
            val closeSrc = rememberInteraction()
            Box(
                Modifier
                    .size(40.dp)
                    .pressScale(closeSrc)
                    .clip(CircleShape)
                    .background(Palette.rim)
                    .clickable(interactionSource = closeSrc, indication = null,
                        onClick = onClose)
                    .semantics { contentDescription = "Dejar de seguir" },
                contentAlignment = Alignment.Center,
            ) { Text("✕", color = Palette.text, fontSize = 13.sp, fontWeight = FontWeight.Bold) }
        }
        if (view != null) {
            // Línea de estado: qué tan frescos están sus datos y cuánto le falta.
            val fresh = if (view.lastPing > 0) "última señal " + Words.ago(view.lastPing) else null
            // The ETA appears only while minutes remain and the trip has no end time. A
            // `remainingMin` of 0, a null value, or a set `endedAt` all leave `eta` null.
            val eta = view.remainingMin?.takeIf { it > 0 && view.endedAt == null }
                ?.let { "llega en unos " + Words.duration(it) }
            // The non-null parts are joined with " · " and the first letter is uppercased. Fresh
            // data alone gives "Última señal …", and with neither part the result is an empty
            // string.
            val line = listOfNotNull(fresh, eta).joinToString(" · ")
                .replaceFirstChar { it.uppercase() }
            // Nothing is drawn when there is no last ping and no ETA.
            if (line.isNotEmpty()) {
                Text(line, color = Palette.muted, fontSize = 12.sp,
                    modifier = Modifier.padding(top = 6.dp))
            }
            // Quienes también están siguiendo el trayecto.
            view.helpers.forEach { h ->
                Text("👥 $h", color = Palette.sky, fontSize = 12.sp,
                    modifier = Modifier.padding(top = 2.dp))
            }
            // Si huele raro, la acción útil inmediata: llamar al 123.
            if (view.status in setOf("SOS", "alerta", "silencio", "detenido") &&
                view.endedAt == null) {
                // This button exists only for the four listed statuses while the trip has not
                // ended. "fuera_de_ruta" and "retrasado" get a colored marker but no call button.
                val callSrc = rememberInteraction()
                Text(
                    "📞 Llamar al 123",
                    color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Black,
                    textAlign = TextAlign.Center,
                    modifier = Modifier
                        .padding(top = 10.dp)
                        .fillMaxWidth()
                        .pressScale(callSrc, 0.96f)
                        .clip(RoundedCornerShape(16.dp))
                        .background(Palette.coralGradient)
                        .clickable(
                            interactionSource = callSrc, indication = null, onClick = onCall123)
                        .padding(vertical = 14.dp),
                )
                Text(
                    "Al llamar di su nombre y dónde está en el mapa.",
                    color = Palette.muted, fontSize = 11.sp,
                    modifier = Modifier.padding(top = 6.dp),
                )
            }
        }
        // The warning does not depend on `view`, so it also shows under the loading header.
        if (warning != null) {
            Text(warning, color = Palette.amber, fontSize = 12.sp,
                modifier = Modifier.padding(top = 6.dp))
        }
    }
}
