/*
 * Renders SOS readiness in three Compose pieces: a round SOS button with a progress ring, a
 * compact chip counting missing checks, and a modal bottom sheet that lists every check with a
 * one-tap action. All three read a SosReadiness.Report. The button and the sheet use the same
 * ready/total fraction, and a zero total counts as full. In the sheet, each action does one of
 * three things: it sets a Settings flag and opens a system settings screen, requests a runtime
 * permission, or hands off to a caller callback. In every case it then calls onChanged so the
 * caller can rebuild the report. Permission requests record a timestamp, so a near-instant denial
 * sends the user to the app's settings page instead.
 */
package com.brimevo.cuadra.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brimevo.cuadra.data.Settings
import com.brimevo.cuadra.data.SosReadiness

/** Botón SOS con anillo de progreso: menta si todo está listo, arco ámbar si falta algo. */
@Composable
internal fun SosButton(
    size: Dp,
    textSize: TextUnit,
    report: SosReadiness.Report?,
    onClick: () -> Unit,
) {
    val src = rememberInteraction()
    // A null report counts as ready, so the ring stays mint before any diagnosis exists.
    val ready = report == null || report.allReady
    // Fraction of passing checks: 3 ready of 4 total gives 0.75, which is drawn as a 270° amber
    // arc. A zero total yields 1f, so there is no division by zero.
    val fraction = if (report == null || report.total == 0) 1f else report.ready.toFloat() / report.total
    // The outer box is 10dp wider than the button because the ring is drawn 3dp outside the
    // button's edge with a 3.5dp stroke.
    Box(
        modifier = Modifier
            .size(size + 10.dp)
            .semantics {
                // The report's label is appended to the spoken description only when something is
                // missing.
                contentDescription =
                    "SOS: llamar al 123 y avisar a tus contactos" +
                        if (report != null && !ready) ". " + report.label else ""
            },
        contentAlignment = Alignment.Center,
    ) {
        Canvas(Modifier.fillMaxSize()) {
            val stroke = 3.5.dp.toPx()
            // For a size of 80dp the radius is 43dp. Adding half the 3.5dp stroke, the ring
            // reaches about 44.75dp, just inside the 45dp half of the outer box.
            val radius = size.toPx() / 2f + 3.dp.toPx()
            val topLeft = Offset(center.x - radius, center.y - radius)
            val arcSize = Size(radius * 2f, radius * 2f)
            if (ready) {
                drawCircle(
                    Palette.mint.copy(alpha = 0.9f), radius, center,
                    style = Stroke(width = stroke),
                )
            } else {
                // A faint full circle acts as the track behind the amber progress arc.
                drawCircle(
                    Color(0x33FFFFFF), radius, center,
                    style = Stroke(width = stroke),
                )
                // A start angle of -90° puts the arc's origin at twelve o'clock, and a positive
                // sweep runs clockwise from there.
                drawArc(
                    color = Palette.amber,
                    startAngle = -90f,
                    sweepAngle = fraction * 360f,
                    useCenter = false,
                    topLeft = topLeft,
                    size = arcSize,
                    style = Stroke(width = stroke, cap = StrokeCap.Round),
                )
            }
        }
        // The same interaction source is passed to pressScale and to clickable. The clickable's
        // default indication is turned off.
        Box(
            modifier = Modifier
                .size(size)
                .pressScale(src, 0.90f)
                .clip(CircleShape)
                .background(Palette.coralGradient)
                .clickable(interactionSource = src, indication = null, onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            Text("SOS", color = Color.White, fontSize = textSize, fontWeight = FontWeight.Black)
        }
    }
}

/** Chip ámbar que indica cuántos puntos faltan para que el SOS esté listo. */
@Composable
internal fun ReadinessChip(r: SosReadiness.Report, onClick: () -> Unit) {
    val src = rememberInteraction()
    Row(
        modifier = Modifier
            .pressScale(src, 0.92f)
            .clip(CircleShape)
            .background(Palette.amber.copy(alpha = 0.18f))
            .clickable(interactionSource = src, indication = null, onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 7.dp)
            .semantics {
                // Screen readers hear the titles of the missing items, joined with the default ",
                // " separator. The visible text shows only their count.
                contentDescription =
                    "Tu SOS no está listo: " + r.missing.joinToString { it.title }
            },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A small amber dot sits before the count label.
        Box(Modifier.size(7.dp).clip(CircleShape).background(Palette.amber))
        Spacer(Modifier.width(6.dp))
        Text(
            "Falta ${r.missing.size}",
            color = Palette.amber, fontSize = 11.sp, fontWeight = FontWeight.Black,
        )
    }
}

/** Hoja con el diagnóstico completo: ítem por ítem, qué juega y el arreglo de un toque. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SosReadinessSheet(
    report: SosReadiness.Report,
    settings: Settings,
    onDismiss: () -> Unit,
    onChanged: () -> Unit,
    onVerifyEmail: () -> Unit,
    onAddContacts: () -> Unit,
    onAskConfirm: () -> Unit,
    onDrill: () -> Unit,
) {
    val context = LocalContext.current
    // A one-element array held in remember keeps the last request time across recompositions.
    // Writing to it does not trigger a recomposition.
    val lastAsk = remember { longArrayOf(0L) }
    fun start(intent: Intent) {
        // FLAG_ACTIVITY_NEW_TASK allows starting an activity from a non-activity Context.
        // runCatching swallows failures, such as no activity handling the intent, so the sheet
        // simply stays as it is.
        runCatching { context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    }
    fun openAppSettings() = start(
        Intent(
            android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:${context.packageName}"),
        )
    )
    // Si la respuesta llega casi al instante, el sistema ni mostró el diálogo
    // (permiso rechazado para siempre): toca mandar a los ajustes de la app.
    fun blocked() = System.currentTimeMillis() - lastAsk[0] < 450
    // The time is stamped right before launching, so blocked() measures the gap until the result
    // callback. A result 200ms later counts as blocked, while one 2s later is treated as a real
    // denial.
    fun ask(launcher: ManagedActivityResultLauncher<String, Boolean>, permission: String) {
        lastAsk[0] = System.currentTimeMillis()
        launcher.launch(permission)
    }
    val requestPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (!granted && blocked()) openAppSettings()
        // onChanged runs whether or not the permission was granted, so the diagnosis picks up the
        // new permission state.
        onChanged()
    }
    // The jump to settings happens only when neither fine nor coarse location was granted and the
    // answer came back near-instantly. Granting coarse alone counts as a real answer.
    val requestLocation = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { perms ->
        if (perms.values.none { it } && blocked()) openAppSettings()
        onChanged()
    }

    // act maps the item's key string to its fix. An unrecognised key does nothing except the
    // trailing onChanged call.
    fun act(item: SosReadiness.Item) {
        when (item.key) {
            "overlay" -> {
                // The flag is set before the settings screen opens, whether or not the user then
                // grants the overlay permission.
                settings.sosFakeOff = true
                start(Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:${context.packageName}")))
            }
            "volume" -> {
                // silentSos is switched on before accessibility settings open, independent of what
                // the user does there.
                settings.silentSos = true
                start(Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS))
            }
            "confirmed" -> onAskConfirm()
            "contacts" -> onAddContacts()
            "battery" -> start(Intent(
                android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:${context.packageName}"),
            ))
            "mic" -> {
                // The recording flag is turned on together with the microphone request, and it
                // stays on even if the permission is denied.
                settings.sosRecordAudio = true
                ask(requestPermission, Manifest.permission.RECORD_AUDIO)
            }
            "call" -> {
                // Auto-call is enabled first, then CALL_PHONE is requested through the same
                // single-permission launcher.
                settings.sosAutoCall = true
                ask(requestPermission, Manifest.permission.CALL_PHONE)
            }
            "email" -> onVerifyEmail()
            "fullscreen" -> start(Intent(
                android.provider.Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                Uri.parse("package:${context.packageName}"),
            ))
            "notifications" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Below API 33 (TIRAMISU), POST_NOTIFICATIONS is not a runtime permission, so
                // nothing is requested. onChanged still runs.
                ask(requestPermission, Manifest.permission.POST_NOTIFICATIONS)
            }
            "location" -> {
                // Location goes through the multi-permission launcher, which ask() does not
                // accept, so the timestamp is stamped here by hand.
                lastAsk[0] = System.currentTimeMillis()
                requestLocation.launch(arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                ))
            }
        }
        // This runs immediately after launching, before any permission result arrives. The
        // launcher callbacks call onChanged a second time once the answer is in.
        onChanged()   // refresca el diagnóstico
    }

    // skipPartiallyExpanded makes the sheet open straight to full height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
        containerColor = Color(0xFF10141C),
        dragHandle = {
            Box(
                Modifier
                    .padding(vertical = 10.dp)
                    .size(width = 36.dp, height = 4.dp)
                    .clip(CircleShape)
                    .background(Color(0x33FFFFFF)),
            )
        },
    ) {
        // verticalScroll lets a long item list scroll inside the sheet. navigationBarsPadding
        // keeps the drill card clear of the system navigation bar.
        Column(Modifier
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 18.dp).padding(bottom = 20.dp)
            .navigationBarsPadding()) {

            // Encabezado con el termómetro circular.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(54.dp), contentAlignment = Alignment.Center) {
                    // Same fraction rule as the button: a zero total shows a full ring.
                    val frac = if (report.total == 0) 1f else report.ready.toFloat() / report.total
                    Canvas(Modifier.fillMaxSize()) {
                        val stroke = 5.dp.toPx()
                        // A full stroke width is subtracted from half the 54dp box, which leaves
                        // room for the rounded arc ends to stay inside the canvas.
                        val radius = (size.minDimension / 2f) - stroke
                        drawCircle(Palette.rim, radius, style = Stroke(stroke))
                        drawArc(
                            color = if (report.allReady) Palette.mint else Palette.amber,
                            startAngle = -90f,
                            sweepAngle = frac * 360f,
                            useCenter = false,
                            topLeft = Offset(center.x - radius, center.y - radius),
                            size = Size(radius * 2, radius * 2),
                            style = Stroke(stroke, cap = StrokeCap.Round),
                        )
                    }
                    // Shown centred in the ring, for example "3/4".
                    Text("${report.ready}/${report.total}", color = Palette.text,
                        fontSize = 13.sp, fontWeight = FontWeight.Black)
                }
                Spacer(Modifier.width(12.dp))
                Column {
                    Text(
                        if (report.allReady) "Tu SOS está listo" else "Tu SOS no está listo",
                        color = if (report.allReady) Palette.mint else Palette.text,
                        fontSize = 24.sp, fontWeight = FontWeight.Black,
                    )
                    // Titles are lowercased at the first letter so they read naturally after
                    // "Falta: ". For example, "Micrófono" and "Ubicación" become "Falta:
                    // micrófono, ubicación".
                    Text(
                        if (report.allReady) "Si algo pasa, un toque en SOS basta."
                        else "Falta: " + report.missing.joinToString(", ") { m ->
                            m.title.replaceFirstChar { it.lowercase() }
                        },
                        color = Palette.muted, fontSize = 13.sp, lineHeight = 17.sp,
                    )
                }
            }

            // The sort below uses a Boolean key. false (not OK) orders before true, and sortedBy
            // is stable, so items keep their report order within each group.
            Spacer(Modifier.height(12.dp))

            // Diagnóstico item por item: los que faltan arriba, los listos después.
            report.items.sortedBy { it.state == SosReadiness.State.OK }.forEach { item ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .background(Color(0xFF161B26))
                        .padding(12.dp)
                        .alpha(if (item.state == SosReadiness.State.OFF) 0.7f else 1f),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(item.emoji, fontSize = 20.sp)
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text(item.title, color = Palette.text, fontSize = 14.sp,
                            fontWeight = FontWeight.Bold)
                        // OFF items get an "Apagado." prefix on their explanation, on top of being
                        // drawn at 70% alpha.
                        Text(
                            if (item.state == SosReadiness.State.OFF)
                                "Apagado. " + item.why else item.why,
                            color = Palette.muted, fontSize = 11.sp, lineHeight = 14.sp,
                        )
                    }
                    Spacer(Modifier.width(8.dp))
                    // OK items show only a checkmark with no action. Every other state gets a
                    // tappable button that calls act.
                    if (item.state == SosReadiness.State.OK) {
                        Text("✓", color = Palette.mint, fontSize = 20.sp,
                            fontWeight = FontWeight.Black,
                            modifier = Modifier.padding(horizontal = 8.dp))
                    } else {
                        // This call sits inside the forEach, so each non-OK row gets its own
                        // interaction source.
                        val src = rememberInteraction()
                        val off = item.state == SosReadiness.State.OFF
                        Text(
                            when {
                                // The OFF state takes precedence over the key-specific labels, so
                                // a switched-off email item reads "Activar" rather than
                                // "Verificar".
                                off -> "Activar"
                                item.key == "email" -> "Verificar"
                                item.key == "contacts" -> "Agregar"
                                item.key == "confirmed" -> "Pedir"
                                else -> "Arreglar"
                            },
                            modifier = Modifier
                                .pressScale(src, 0.94f)
                                .clip(CircleShape)
                                .background(if (off) Palette.rim else Palette.amber)
                                .clickable(interactionSource = src, indication = null) { act(item) }
                                .padding(horizontal = 14.dp, vertical = 10.dp),
                            color = if (off) Palette.text else Color(0xFF062A1C),
                            fontSize = 12.sp, fontWeight = FontWeight.Black,
                        )
                    }
                }
            }

            // Probar con un simulacro.
            val src = rememberInteraction()
            // The drill card only forwards the tap to the caller's onDrill, and it uses its own
            // interaction source for the press effect.
            Column(
                Modifier
                    .padding(top = 12.dp)
                    .fillMaxWidth()
                    .pressScale(src, 0.97f)
                    .clip(RoundedCornerShape(16.dp))
                    .background(Palette.sky.copy(alpha = 0.14f))
                    .clickable(interactionSource = src, indication = null, onClick = onDrill)
                    .padding(14.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("🧪 Probar con un simulacro", color = Palette.sky, fontWeight = FontWeight.Bold)
                Text("Todo como en un SOS real, sin llamar al 123 ni avisar a nadie",
                    color = Palette.muted, fontSize = 11.sp, textAlign = TextAlign.Center)
            }
        }
    }
}
