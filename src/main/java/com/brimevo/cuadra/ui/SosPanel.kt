/*
 * Draws two Compose views for the emergency flow: a banner for the person who started an SOS or a
 * drill, and a full screen for a contact who gets an alert. The banner reads a SosSession.State
 * and picks one of three modes from its flags: drill, cancel countdown (cancelUntil set) or active
 * SOS. That mode sets the colors, headline, body and buttons. Progress rows come from state.items
 * and are drawn by SosLine, and every tap goes back to the caller through the lambdas passed in.
 * The contact screen lays out an Api.Alert with sender, reason, elapsed minutes, an embedded map
 * page and action buttons. Apart from the animations and the countdown value, everything is
 * recomputed from the inputs on each recomposition.
 */
package com.brimevo.cuadra.ui

import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.brimevo.cuadra.data.Api
import com.brimevo.cuadra.data.SosSession
import kotlinx.coroutines.delay

// ============================================================
// Banner del SOS activo (estado de la sesión)
// ============================================================

@Composable
fun SosBanner(
    state: SosSession.State,
    onSafe: () -> Unit,
    onEnd: () -> Unit,
    onCancel: () -> Unit,
) {
    // Pulses the status dot between 90% and 110% size, 700 ms each way and then reversed, for as
    // long as the banner is shown.
    val pulse = rememberInfiniteTransition(label = "sos")
    val p by pulse.animateFloat(
        initialValue = 0.9f, targetValue = 1.1f,
        animationSpec = infiniteRepeatable(tween(700), RepeatMode.Reverse), label = "p"
    )
    // Countdown mode depends only on cancelUntil being non-null, and it hides the progress list
    // and the normal buttons below.
    val cancelling = state.cancelUntil != null
    // cuenta regresiva visible mientras dura la ventana de cancelación
    var ticks by remember { mutableIntStateOf(5) }
    // Keyed on cancelUntil, so a new deadline cancels the running loop and starts a new one with
    // the fresh value.
    LaunchedEffect(state.cancelUntil) {
        while (state.cancelUntil != null) {
            // Whole seconds left, truncated. For example, 4,300 ms before the deadline gives 4. A
            // passed deadline, or the 0L fallback, gives a negative number that is clamped to 0.
            ticks = (((state.cancelUntil ?: 0L) - System.currentTimeMillis()) / 1000L).toInt().coerceAtLeast(0)
            // Polling every 200 ms keeps the shown second at most about a fifth of a second behind
            // the real deadline.
            delay(200)
        }
    }
    // A drill counts as finished only when there is at least one item, none is still WAIT, and an
    // item with key "report" exists. For example, items [OK, WARN, report OK] give done, but
    // without a "report" item the drill stays unfinished and the dot keeps pulsing.
    val done = state.drill && state.items.isNotEmpty() &&
        state.items.none { it.mark == SosSession.Mark.WAIT } &&
        state.items.any { it.key == "report" }

    // Simulacro en azul, cuenta regresiva en ámbar, SOS activo en coral
    val accent = when {
        // Order matters here: drill is checked first, so a drill countdown stays blue, not amber.
        state.drill -> Palette.sky
        cancelling -> Palette.amber
        else -> Palette.coral
    }
    val bg = when {
        state.drill -> Color(0xFF13263A)
        cancelling -> Color(0xFF3A2A12)
        else -> Color(0xFF3A1216)
    }

    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(22.dp))
            .background(bg).padding(14.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // When done, the scale is held at 1f so the dot stops pulsing. Otherwise it follows
            // the animated value.
            Box(Modifier.size(14.dp).scale(if (done) 1f else p).clip(CircleShape).background(accent))
            Spacer(Modifier.width(10.dp))
            Text(
                when {
                    // The drill-plus-countdown case must come first, or the plain drill branch
                    // would hide the countdown.
                    state.drill && cancelling -> "SIMULACRO · SOS EN $ticks s"
                    state.drill -> if (done) "SIMULACRO TERMINADO" else "SIMULACRO"
                    cancelling -> "SOS EN $ticks s"
                    else -> "SOS ACTIVO"
                },
                color = Palette.text, fontSize = 15.sp, fontWeight = FontWeight.Black
            )
            Spacer(Modifier.weight(1f))
            // Maps the known source strings to a short origin label. Any other value, including an
            // empty one, falls back to "botón SOS".
            Text(
                when (state.source) {
                    "atajo" -> "desde el atajo"
                    "simulacro" -> "nadie recibe una alerta real"
                    "volumen" -> "🔊 volumen 3 s"
                    "widget" -> "desde el widget"
                    "chequeo" -> "chequeo de seguridad"
                    "notificacion" -> "desde la notificación"
                    "ajustes_rapidos" -> "desde ajustes rápidos"
                    else -> "botón SOS"
                },
                color = Palette.muted, fontSize = 11.sp
            )
        }
        Spacer(Modifier.height(8.dp))

        // While the cancel window is open, one cancel button and a hint replace the items, helpers
        // and other buttons.
        if (cancelling) {
            // One interaction source is shared by pressScale and clickable, so the shrink effect
            // follows the same touch that fires the click. indication = null removes the default
            // ripple.
            val src = rememberInteraction()
            Text(
                "CANCELAR",
                modifier = Modifier.fillMaxWidth().pressScale(src, 0.96f)
                    .clip(RoundedCornerShape(16.dp))
                    .background(Palette.amber)
                    .clickable(interactionSource = src, indication = null, onClick = onCancel)
                    .padding(vertical = 16.dp),
                color = Color(0xFF062A1C), fontSize = 18.sp, fontWeight = FontWeight.Black,
                textAlign = TextAlign.Center
            )
            // The drill hint only asks the user to practise cancelling. The real hint warns that
            // contacts will be alerted and 123 called.
            Text(
                if (state.drill)
                    "Practica: toca CANCELAR o mantén volumen abajo 3 s."
                else
                    "O mantén volumen abajo 3 s. Si no, avisamos a tus contactos y llamamos al 123.",
                color = Palette.muted, fontSize = 11.sp, modifier = Modifier.padding(top = 8.dp)
            )
        } else {
            // A spinner row stands in while no progress items have arrived yet.
            if (state.items.isEmpty()) SosLine(SosSession.Mark.WAIT, "Ubicando y avisando…")
            state.items.forEach { SosLine(it.mark, it.text) }
            // Each helper entry is shown as its own line under the progress rows.
            state.helpers.forEach {
                Text(
                    "👥 $it", color = Palette.sky, fontSize = 13.sp,
                    fontWeight = FontWeight.Bold, lineHeight = 17.sp,
                    modifier = Modifier.padding(top = 2.dp)
                )
            }

            Spacer(Modifier.height(10.dp))
            // A real SOS offers both "safe" and "end" actions. A drill offers only the end action,
            // below.
            if (!state.drill) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    val safeSrc = rememberInteraction()
                    val endSrc = rememberInteraction()
                    Text(
                        "✓ Estoy a salvo",
                        modifier = Modifier.weight(1f).pressScale(safeSrc, 0.96f)
                            .clip(RoundedCornerShape(14.dp)).background(Palette.mint)
                            .clickable(interactionSource = safeSrc, indication = null, onClick = onSafe)
                            .padding(vertical = 13.dp),
                        color = Color(0xFF062A1C), fontSize = 14.sp,
                        fontWeight = FontWeight.Black, textAlign = TextAlign.Center
                    )
                    Text(
                        "Terminar",
                        modifier = Modifier.weight(1f).pressScale(endSrc, 0.96f)
                            .clip(RoundedCornerShape(14.dp))
                            .background(Palette.rim)
                            .clickable(interactionSource = endSrc, indication = null, onClick = onEnd)
                            .padding(vertical = 13.dp),
                        color = Palette.text, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center
                    )
                }
            } else {
                // Counts FAIL and WARN items as problems. OK and WAIT items are not counted.
                val fallas = state.items.count {
                    it.mark == SosSession.Mark.FAIL || it.mark == SosSession.Mark.WARN
                }
                // The result line appears only once the drill is done. For example, one WARN item
                // makes fallas 1, so the amber fix message is shown.
                if (done) Text(
                    if (fallas == 0) "Todo funcionó. Si algo pasa de verdad, un toque basta."
                    else "Arregla lo marcado en Ajustes › SOS y repite el simulacro.",
                    color = if (fallas == 0) Palette.mint else Palette.amber,
                    fontSize = 12.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(bottom = 8.dp)
                )
                // Both labels call the same onEnd. Only the text changes once the drill is done.
                val src = rememberInteraction()
                Text(
                    if (done) "Cerrar" else "Terminar simulacro",
                    modifier = Modifier.fillMaxWidth().pressScale(src, 0.96f)
                        .clip(RoundedCornerShape(14.dp))
                        .background(Palette.rim)
                        .clickable(interactionSource = src, indication = null, onClick = onEnd)
                        .padding(vertical = 13.dp),
                    color = Palette.text, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}

@Composable
private fun SosLine(mark: SosSession.Mark, text: String) {
    Row(Modifier.padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(18.dp), contentAlignment = Alignment.Center) {
            when (mark) {
                SosSession.Mark.WAIT -> CircularProgressIndicator(
                    Modifier.size(12.dp), color = Palette.muted, strokeWidth = 1.5.dp
                )
                SosSession.Mark.OK -> Text("✓", color = Palette.mint, fontSize = 14.sp, fontWeight = FontWeight.Black)
                SosSession.Mark.WARN -> Text("!", color = Palette.amber, fontSize = 14.sp, fontWeight = FontWeight.Black)
                SosSession.Mark.FAIL -> Text("✕", color = Palette.coral, fontSize = 13.sp, fontWeight = FontWeight.Black)
            }
        }
        Spacer(Modifier.width(8.dp))
        Text(
            text,
            color = if (mark == SosSession.Mark.WAIT) Palette.muted else Palette.text,
            fontSize = 13.sp, lineHeight = 17.sp
        )
    }
}

// ============================================================
// Alerta de un contacto
// ============================================================

@Composable
fun ContactAlertScreen(
    alert: Api.Alert,
    myName: String,
    onComing: () -> Unit,
    onCall123: () -> Unit,
    onDismiss: () -> Unit,
) {
    // A faster, smaller pulse than the banner's: 96% to 104% over 600 ms, then reversed.
    val pulse = rememberInfiniteTransition(label = "al")
    val p by pulse.animateFloat(
        initialValue = 0.96f, targetValue = 1.04f,
        animationSpec = infiniteRepeatable(tween(600), RepeatMode.Reverse), label = "p"
    )
    Column(
        Modifier.fillMaxSize().background(Color(0xFF2A0C10))
            .statusBarsPadding().navigationBarsPadding().padding(16.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(18.dp).scale(p).clip(CircleShape).background(Palette.coral))
            Spacer(Modifier.width(10.dp))
            Text("🚨 EMERGENCIA", color = Palette.coral, fontSize = 16.sp, fontWeight = FontWeight.Black)
            Spacer(Modifier.weight(1f))
            // With no youAre value, an empty string is shown, so the row layout stays the same.
            Text(
                alert.youAre?.let { "te tiene como \"$it\"" } ?: "",
                color = Palette.muted, fontSize = 11.sp
            )
        }
        // Falls back to a generic description when the sender's name is null.
        Text(
            alert.fromName ?: "Alguien que te tiene como contacto",
            color = Palette.text, fontSize = 30.sp, fontWeight = FontWeight.Black, lineHeight = 34.sp,
            modifier = Modifier.padding(top = 10.dp)
        )
        // Turns known status codes into a sentence. Any other status is shown as-is.
        Text(
            when (alert.status) {
                "silencio" -> "su celular dejó de enviar señal"
                "SOS" -> "pidió ayuda · SOS"
                "alerta" -> "no respondió al chequeo de seguridad"
                else -> alert.status
            },
            color = Palette.text, fontSize = 16.sp
        )
        // Elapsed whole minutes since startedAt and since lastPing, clamped at 0. For example, a
        // ping 150,000 ms ago shows 2 min. The values are computed only on recomposition, so they
        // do not tick on their own. The audio count is added only when there is at least one clip.
        Text(
            "hace ${((System.currentTimeMillis() - alert.startedAt) / 60000).coerceAtLeast(0L)} min · última señal hace ${((System.currentTimeMillis() - alert.lastPing) / 60000).coerceAtLeast(0L)} min" +
                (if (alert.audioClips > 0) " · ${alert.audioClips} audio(s)" else ""),
            color = Palette.muted, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp)
        )

        // Mapa de la alerta dentro de la app
        Box(
            Modifier.padding(top = 12.dp).weight(1f).fillMaxWidth()
                .clip(RoundedCornerShape(20.dp)).background(Color.Black)
        ) {
            // The URL is loaded only inside factory, which runs when the view is first created. A
            // later change to alert.url is not applied by this block.
            AndroidView(
                factory = { ctx ->
                    WebView(ctx).apply {
                        // JavaScript and DOM storage are turned on so the map page can run its
                        // scripts and keep local state.
                        settings.javaScriptEnabled = true
                        settings.domStorageEnabled = true
                        // With a WebViewClient set, page navigation stays inside this WebView and
                        // does not hand off to an outside browser.
                        webViewClient = WebViewClient()
                        // A black background matches the clipped black container before the page
                        // paints.
                        setBackgroundColor(android.graphics.Color.BLACK)
                        loadUrl(alert.url)
                    }
                },
                modifier = Modifier.fillMaxSize()
            )
        }

        alert.helpers.forEach {
            Text("👥 $it", color = Palette.sky, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp))
        }

        // Equal weights give the call and "coming" buttons half the row each. Each button has its
        // own interaction source for its press effect.
        Row(
            Modifier.padding(top = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top
        ) {
            val callSrc = rememberInteraction()
            val comingSrc = rememberInteraction()
            Text(
                "📞 Llamar 123",
                modifier = Modifier.weight(1f).pressScale(callSrc, 0.96f)
                    .clip(RoundedCornerShape(16.dp)).background(Palette.coralGradient)
                    .clickable(interactionSource = callSrc, indication = null, onClick = onCall123)
                    .padding(vertical = 16.dp),
                color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Black,
                textAlign = TextAlign.Center
            )
            Text(
                "🏃 Voy en camino",
                modifier = Modifier.weight(1f).pressScale(comingSrc, 0.96f)
                    .clip(RoundedCornerShape(16.dp)).background(Palette.mintGradient)
                    .clickable(interactionSource = comingSrc, indication = null, onClick = onComing)
                    .padding(vertical = 16.dp),
                color = Color(0xFF062A1C), fontSize = 15.sp, fontWeight = FontWeight.Black,
                textAlign = TextAlign.Center
            )
        }
        // Tells the contact what to say on the call, and that closing the screen only hides it.
        Text(
            "Al llamar al 123 di el nombre y la ubicación del mapa. Cerrar esta pantalla no termina la emergencia.",
            color = Palette.muted, fontSize = 11.sp, modifier = Modifier.padding(top = 8.dp)
        )
        // Uses pressScale without an explicit factor, so it takes that function's default scale.
        val closeSrc = rememberInteraction()
        Text(
            "Cerrar", color = Palette.muted, fontSize = 13.sp,
            modifier = Modifier.fillMaxWidth().pressScale(closeSrc)
                .clickable(interactionSource = closeSrc, indication = null, onClick = onDismiss)
                .padding(vertical = 10.dp), textAlign = TextAlign.Center
        )
    }
}
