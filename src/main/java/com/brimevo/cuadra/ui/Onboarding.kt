/*
 * Walks a first-time user through an intro screen and then one permission per screen, and sets
 * settings.onboarded after the last step. STEPS is filtered once when the file loads, so the
 * notifications step exists only on Android 13 (TIRAMISU) and later. A remembered index picks the
 * current step. `granted` holds what SosReadiness.permissions reports, keyed by the step keys, and
 * it is read again after every permission result and on every ON_RESUME, so a grant made in system
 * settings is also seen. The main button moves on when the step is already done and otherwise asks
 * for that step's permission. Both permission launchers move on after any answer, granted or
 * denied.
 */
package com.brimevo.cuadra.ui

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.brimevo.cuadra.data.Feedback
import com.brimevo.cuadra.data.Settings
import com.brimevo.cuadra.data.SosReadiness

// Los pasos del primer uso: qué usa la app y cada permiso, uno por pantalla.
private val STEPS = listOf(
    PermStep("intro", "🛡️", "Cuadra te cuida al caminar",
        "Mapa oficial de riesgo por hora, reportes en vivo, rutas seguras y un SOS silencioso.",
        "Tu ubicación se usa para el mapa, las rutas y el SOS. Solo la ven tus contactos cuando " +
            "compartes un trayecto o pides ayuda. Los reportes son anónimos.", required = true),
    PermStep("location", "📍", "Tu ubicación",
        "Para mostrarte el riesgo de donde estás y guiarte por la ruta más segura.",
        "En un SOS, tus contactos y el 123 sabrán dónde estás.", required = true),
    PermStep("notifications", "🔔", "Notificaciones",
        "Para el \"¿Todo bien?\" en tus trayectos, los reportes cerca y las alarmas de tus contactos.",
        "Puedes elegir qué avisos recibir en tu perfil.", required = true,
        available = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU),
    PermStep("call", "📞", "Llamar al 123 sin tocar nada",
        "En un SOS llamamos al 123 por ti.",
        "Sin el permiso abrimos el marcador con el 123 y tienes que tocar Llamar.", required = false),
    PermStep("mic", "🎙️", "Micrófono para evidencia",
        "Graba audio durante el SOS para la denuncia.",
        "Solo mientras el SOS está activo; el audio va a tu enlace en vivo.", required = false),
    PermStep("overlay", "⬛", "Pantalla negra",
        "Durante el SOS el celular parece apagado.",
        "Se activa en \"Mostrar sobre otras apps\". Se quita con 5 toques o volumen abajo 3 s.",
        required = false),
).filter { it.available }

/** Primer uso: la explicación y los permisos, un paso a la vez; el último marca onboarded. */
@Composable
fun Onboarding(settings: Settings) {
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    // Plain remember, so the position goes back to the first step if the activity is recreated.
    var index by remember { mutableIntStateOf(0) }
    var granted by remember { mutableStateOf(SosReadiness.permissions(context)) }
    // Indexing cannot overrun: on the last step next() sets the flag instead of incrementing.
    val step = STEPS[index]
    val last = index == STEPS.lastIndex

    // Every way forward goes through here: the main button, "Ahora no" and both launcher
    // callbacks.
    fun next() { if (last) settings.onboarded = true else index++ }
    // Runs once, on the first composition, with the Unit key.
    LaunchedEffect(Unit) { Feedback.screen = "bienvenida" }

    // Al volver de un diálogo o de Ajustes se revisa otra vez qué está concedido.
    DisposableEffect(owner) {
        // Only ON_RESUME matters. It fires after a permission dialog closes and after returning
        // from the overlay settings screen, which has no result callback of its own.
        val observer = LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_RESUME) granted = SosReadiness.permissions(context)
        }
        owner.lifecycle.addObserver(observer)
        // The DisposableEffect block must end with a DisposableEffectResult;
        // OnboardingLifecycleRemover is given the same owner and observer that were just added.
        OnboardingLifecycleRemover(owner, observer)
    }
    // The result Boolean is ignored. Grants are re-read from the system, and the flow advances
    // even on a denial.
    val askOne = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        granted = SosReadiness.permissions(context); next()
    }
    // Fine and coarse location are asked for together because the user may grant only approximate
    // location. Whatever map comes back, the flow re-reads the grants and advances.
    val askLocation = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        granted = SosReadiness.permissions(context); next()
    }

    // Only called when the step is not done. Each key starts its own request, and intro, or any
    // key without a case, just advances.
    fun allow() {
        // The mic case turns sosRecordAudio on before asking, so the setting stays on even if the
        // permission is denied.
        when (step.key) {
            "location" -> askLocation.launch(arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
            "notifications" -> askOne.launch(Manifest.permission.POST_NOTIFICATIONS)
            "call" -> askOne.launch(Manifest.permission.CALL_PHONE)
            "mic" -> { settings.sosRecordAudio = true; askOne.launch(Manifest.permission.RECORD_AUDIO) }
            "overlay" -> {
                // Overlay permission has no runtime dialog. The flag is set, then the app's own
                // "Mostrar sobre otras apps" page is opened. runCatching drops the failure if no
                // activity can handle the intent. The step does not advance here. After returning,
                // ON_RESUME refreshes `granted`, and the button then shows Continuar or Permitir
                // again.
                settings.sosFakeOff = true
                runCatching {
                    context.startActivity(Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:${context.packageName}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
            }
            else -> next()
        }
    }

    // Intro always counts as done. Any other step counts as done only when its entry is exactly
    // true, so a missing key reads as not granted.
    val done = step.key == "intro" || granted[step.key] == true
    Box(Modifier.fillMaxSize().background(Palette.bg).padding(24.dp), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Progress dots: every step up to and including the current one is mint, and later
                // ones are faint white. With five steps and index 2, three dots are filled.
                STEPS.indices.forEach { i ->
                    Box(Modifier.size(7.dp).clip(CircleShape)
                        .background(if (i <= index) Palette.mint else Color(0x33FFFFFF)))
                }
            }
            Spacer(Modifier.height(28.dp))
            Text(step.emoji, fontSize = 54.sp)
            Spacer(Modifier.height(14.dp))
            Text(step.title, color = Palette.text, fontSize = 26.sp, fontWeight = FontWeight.Black,
                textAlign = TextAlign.Center, lineHeight = 30.sp)
            Spacer(Modifier.height(10.dp))
            Text(step.why, color = Palette.text, fontSize = 15.sp, textAlign = TextAlign.Center, lineHeight = 21.sp)
            Spacer(Modifier.height(8.dp))
            Text(step.detail, color = Palette.muted, fontSize = 13.sp, textAlign = TextAlign.Center, lineHeight = 18.sp)
            // The status tag is hidden on intro. Otherwise done wins over required, so a granted
            // required step shows "✓ Listo" in mint, not "Necesario".
            if (step.key != "intro") {
                Spacer(Modifier.height(10.dp))
                Text(
                    when { done -> "✓ Listo"; step.required -> "Necesario"; else -> "Opcional" },
                    color = if (done) Palette.mint else if (step.required) Palette.amber else Palette.muted,
                    fontSize = 12.sp, fontWeight = FontWeight.Bold,
                )
            }
            Spacer(Modifier.height(28.dp))
            // A single button both advances and requests. After a denial the step stays not done,
            // so pressing again asks again.
            Button(
                onClick = { if (done) next() else allow() },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = Palette.mint),
            ) {
                // The label follows the same checks in order. On the last step, "Empezar" appears
                // only once it is done; before that it still reads "Permitir".
                Text(
                    when { done && last -> "Empezar"; done -> "Continuar"; else -> "Permitir" },
                    color = Color(0xFF062825), fontWeight = FontWeight.Black,
                )
            }
            // Skipping goes through next() like any other advance. Shown only while not done, it
            // also finishes onboarding from the last step, whether or not that step is marked
            // required.
            if (!done) TextButton(onClick = { next() }) { Text("Ahora no", color = Palette.muted) }
        }
    }
}
