/*
 * Draws the full-screen profile from three sources: gamification for the level, XP and badges,
 * store for the verified flag, and settings for the name, places, contacts and every toggle. Edits
 * are written straight into Settings properties. The sections read placesVersion and
 * contactsVersion so they recompose when those lists change. Four remembered flags each open one
 * AlertDialog, which is drawn after the scrolling column. Invites and confirmation requests run on
 * the screen's coroutine scope. ContactInvites.refresh runs once each time the screen enters
 * composition, to bring the contact states up to date.
 */
package com.brimevo.cuadra.ui

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brimevo.cuadra.data.BaseRisk
import com.brimevo.cuadra.data.ContactInvites
import com.brimevo.cuadra.data.Gamification
import com.brimevo.cuadra.data.ReportStore
import com.brimevo.cuadra.data.Settings
import java.util.Calendar
import kotlinx.coroutines.launch

/**
 * Perfil, a pantalla completa: nivel y anillo de XP, lo hecho (stats: reportes, confirmaciones,
 * llegadas), insignias, tu nombre, lugares guardados, contactos de emergencia (agregar, quitar,
 * invitar, pedir que confirmen), ajustes, el simulacro de SOS y borrar todo. Un setupPing mayor
 * que 0 dice que se abrió para completar los contactos, y los resalta.
 */
@Composable
fun ProfileScreen(
    gamification: Gamification,
    store: ReportStore,
    settings: Settings,
    stats: Triple<Int, Int, Int>,
    onClose: () -> Unit,
    onErase: () -> Unit,
    onToggleDrill: (Boolean) -> Unit,
    setupPing: Int,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Each flag is set by its own button and cleared by that dialog's buttons or by dismissing it.
    var placeDialog by remember { mutableStateOf(false) }
    var contactDialog by remember { mutableStateOf(false) }
    var drillDialog by remember { mutableStateOf(false) }
    var eraseDialog by remember { mutableStateOf(false) }
    // A MutableState is passed whole to confirmContactNote so it can write the message shown under
    // the contacts. An empty value shows nothing.
    val contactNote = remember { mutableStateOf("") }
    // The circle states (sent, confirmed…) are fetched again each time the profile opens.
    LaunchedEffect(Unit) { ContactInvites.refresh(settings) }
    // System back closes the profile through the same callback as the Cerrar button.
    BackHandler(onBack = onClose)

    Column(
        Modifier.fillMaxSize().background(Palette.bg).statusBarsPadding().navigationBarsPadding()
            .verticalScroll(rememberScrollState()).padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            val level = gamification.level
            // The ring shows gamification.progress, and the level emoji sits in its center.
            XpRing(gamification.progress, Modifier.size(64.dp)) { Text(level.emoji, fontSize = 26.sp) }
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                Text(level.name, color = Palette.text, fontSize = 24.sp, fontWeight = FontWeight.Black)
                // A null next level means the top level is reached. Otherwise the gap is
                // next.minXp minus xp. For example, 120 XP with the next level at 200 reads
                // "faltan 80".
                val next = gamification.nextLevel
                Text(
                    if (next == null) "${gamification.xp} XP · nivel máximo"
                    else "${gamification.xp} XP · faltan ${next.minXp - gamification.xp} para ${next.emoji} ${next.name}",
                    color = Palette.muted, fontSize = 13.sp,
                )
                if (store.isVerified) Text("Correo verificado ✓", color = Palette.mint, fontSize = 11.sp)
            }
            TextButton(onClick = onClose) { Text("Cerrar", color = Palette.muted) }
        }

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The Triple is read in a fixed order: first reportes, second confirmaciones, third
            // llegadas. Each cell has weight 1f, so the three share the width equally.
            listOf(stats.first to "reportes", stats.second to "confirmaciones", stats.third to "llegadas")
                .forEach { (n, what) ->
                    Column(Modifier.weight(1f).glass().padding(10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("$n", color = Palette.text, fontSize = 20.sp, fontWeight = FontWeight.Black)
                        Text(what, color = Palette.muted, fontSize = 11.sp)
                    }
                }
        }

        Section("Insignias") {
            // Badges are laid out in rows of three. A shorter last row keeps weight 1f per item,
            // so with 7 badges the last row holds one badge spread across the full width.
            gamification.badges.chunked(3).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    row.forEach { b ->
                        val earned = gamification.earned(b.id)
                        // Unearned badges are drawn at 40% opacity and also show their hint.
                        Column(Modifier.weight(1f).alpha(if (earned) 1f else 0.4f), horizontalAlignment = Alignment.CenterHorizontally) {
                            Text(b.emoji, fontSize = 22.sp)
                            Text(b.name, color = Palette.text, fontSize = 11.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                            if (!earned) Text(b.hint, color = Palette.muted, fontSize = 9.sp, lineHeight = 11.sp)
                        }
                    }
                }
            }
        }

        // The name is saved on every keystroke without trimming; only the contact dialog trims it.
        OutlinedTextField(
            value = settings.myName, onValueChange = { settings.myName = it },
            modifier = Modifier.fillMaxWidth(), singleLine = true,
            label = { Text("Tu nombre (va en el correo a tus contactos)") },
        )

        Section("Lugares guardados") {
            settings.placesVersion // re-reads the list after every change
            // Removal uses list minus an element, which drops only the first equal entry.
            settings.places.forEach { p ->
                Line("${p.emoji} ${p.name}", null) {
                    TextButton(onClick = { settings.places = settings.places - p }) {
                        Text("Quitar", color = Palette.coral, fontSize = 12.sp)
                    }
                }
            }
            TextButton(onClick = { placeDialog = true }) { Text("＋ Guardar este lugar", color = Palette.sky) }
        }

        // The amber border stays as long as the caller passes a setupPing above 0; this screen
        // never resets it.
        val highlight = if (setupPing > 0) Modifier.border(1.dp, Palette.amber, RoundedCornerShape(22.dp)) else Modifier
        Section("Contactos de emergencia", highlight) {
            settings.contactsVersion // re-reads contacts and their states after every change
            if (settings.contacts.isEmpty()) {
                Text("Nadie todavía: agrega a alguien de confianza para que te acompañe y reciba tu SOS.",
                    color = Palette.muted, fontSize = 12.sp)
            }
            // Any state other than confirmed, sent or error, including none at all, shows "Sin
            // invitar".
            settings.contacts.forEach { c ->
                val (word, color) = when (settings.stateOf(c)) {
                    "confirmed" -> "Confirmó ✓" to Palette.mint
                    "sent" -> "Invitación enviada" to Palette.amber
                    "error" -> "El correo falló" to Palette.coral
                    else -> "Sin invitar" to Palette.muted
                }
                Line(c.name, c.email) {
                    Pill(word, color)
                    // Invitar stays available for sent and error, so a contact can be invited
                    // again. It disappears once the contact has confirmed.
                    if (settings.stateOf(c) != "confirmed") {
                        TextButton(onClick = { scope.launch { inviteContact(settings, c) } }) {
                            Text("Invitar", color = Palette.sky, fontSize = 12.sp)
                        }
                    }
                    TextButton(onClick = { settings.contacts = settings.contacts - c }) {
                        Text("Quitar", color = Palette.coral, fontSize = 12.sp)
                    }
                }
            }
            Row {
                TextButton(onClick = { contactDialog = true }) { Text("＋ Agregar contacto", color = Palette.sky) }
                // Asking for confirmation is offered only when there is at least one contact.
                if (settings.contacts.isNotEmpty()) {
                    TextButton(onClick = { scope.launch { confirmContactNote(settings, contactNote) } }) {
                        Text("Pedir que confirmen", color = Palette.sky)
                    }
                }
            }
            // The note stays on screen until confirmContactNote writes a new value.
            if (contactNote.value.isNotEmpty()) Text(contactNote.value, color = Palette.text, fontSize = 12.sp)
        }

        // Each Toggle writes its setting as soon as it changes; there is no save step.
        Section("Ajustes") {
            Toggle("Vibrar con reportes cerca", settings.haptics) { settings.haptics = it }
            Toggle("Avisos discretos (sin palabras de alarma)", settings.discreet) { settings.discreet = it }
            // The label uses whole hours, for example quietFrom 22 and quietTo 6 read "Silencio de
            // 22:00 a 6:00".
            Toggle("Silencio de ${settings.quietFrom}:00 a ${settings.quietTo}:00", settings.quietHours) { settings.quietHours = it }
            Toggle("Agitar el celular para reportar", settings.shakeToReport) { settings.shakeToReport = it }
            Toggle("Guía por voz en los trayectos", settings.announceTrips) { settings.announceTrips = it }
            Toggle("Pistas por vibración al caminar", settings.navCues) { settings.navCues = it }
            Toggle("SOS: llamar al 123", settings.sosAutoCall) { settings.sosAutoCall = it }
            Toggle("SOS: vibrar mientras corre", settings.sosVibrate) { settings.sosVibrate = it }
            Toggle("SOS: grabar audio", settings.sosRecordAudio) { settings.sosRecordAudio = it }
            Toggle("SOS: 5 s para cancelar", settings.sosCancelWindow) { settings.sosCancelWindow = it }
            Toggle("SOS: pantalla que parece apagada", settings.sosFakeOff) { settings.sosFakeOff = it }
            Toggle("SOS con el botón de volumen", settings.silentSos) { settings.silentSos = it }
        }

        // Opens a confirmation first; the drill starts only from that dialog.
        TextButton(onClick = { drillDialog = true }) { Text("🧪 Probar un simulacro de SOS", color = Palette.sky) }
        TextButton(onClick = { eraseDialog = true }) { Text("Borrar todo de este dispositivo", color = Palette.coral) }
    }

    // Its remembered state lives inside this if, so the name and fix are discarded on close and
    // start fresh on each opening.
    if (placeDialog) {
        var name by remember { mutableStateOf("") }
        // The fix is read once per opening and is not updated while the dialog is open. With no
        // fix, saving stays disabled and a notice is shown.
        val here = remember { lastFix(context) }
        // Saving needs both a fix and a non-blank name. The place is stored with the trimmed name
        // and the pin emoji. Then BaseRisk is asked for hours 0 through 23 at that spot, and
        // saveHereRisk receives all 24 values, the current hour of the day and the name.
        AlertDialog(
            onDismissRequest = { placeDialog = false },
            confirmButton = {
                TextButton(enabled = here != null && name.isNotBlank(), onClick = {
                    settings.places = settings.places + Settings.Place(name.trim(), "📍", here!!.latitude, here.longitude)
                    // The home-screen widget then shows this place's risk now.
                    val hours = List(24) { h -> BaseRisk.riskAt(here.latitude, here.longitude, h) }
                    saveHereRisk(context, hours, Calendar.getInstance().get(Calendar.HOUR_OF_DAY), name.trim())
                    placeDialog = false
                }) { Text("Guardar aquí") }
            },
            dismissButton = { TextButton(onClick = { placeDialog = false }) { Text("Cancelar") } },
            text = {
                Column {
                    // Positional arguments: the current value, then the change callback.
                    OutlinedTextField(name, { name = it }, singleLine = true, label = { Text("Nombre") })
                    if (here == null) Text("Todavía no sabemos dónde estás.", color = Palette.amber, fontSize = 12.sp)
                }
            },
            containerColor = Palette.ink2,
        )
    }

    // The fields start empty, except your own name, which starts from the saved settings.myName.
    if (contactDialog) {
        var name by remember { mutableStateOf("") }
        var email by remember { mutableStateOf("") }
        var myName by remember { mutableStateOf(settings.myName) }
        var error by remember { mutableStateOf(false) }
        // If Settings.Contact.from returns null, the error line appears and the dialog stays open.
        // Otherwise your trimmed name is saved. Any contact with the same email is removed before
        // the new one is appended, so saving an existing email replaces that contact and moves it
        // to the end.
        AlertDialog(
            onDismissRequest = { contactDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    val c = Settings.Contact.from(name, email)
                    if (c == null) { error = true; return@TextButton }
                    settings.myName = myName.trim()
                    settings.contacts = settings.contacts.filterNot { it.email == c.email } + c
                    contactDialog = false
                }) { Text("Guardar") }
            },
            dismissButton = { TextButton(onClick = { contactDialog = false }) { Text("Cancelar") } },
            title = { Text("Contacto de emergencia", fontWeight = FontWeight.Black) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    OutlinedTextField(name, { name = it }, singleLine = true, label = { Text("Nombre (ej. Mamá)") })
                    OutlinedTextField(email, { email = it }, singleLine = true, label = { Text("Correo") })
                    OutlinedTextField(myName, { myName = it }, singleLine = true,
                        label = { Text("Tu nombre (así sabrán quién les escribe)") })
                    if (error) Text("Escribe un nombre y un correo válido.", color = Palette.coral, fontSize = 12.sp)
                }
            },
            containerColor = Palette.ink2,
        )
    }

    // Confirming passes true to onToggleDrill; this screen never passes false.
    if (drillDialog) {
        AlertDialog(
            onDismissRequest = { drillDialog = false },
            confirmButton = { TextButton(onClick = { drillDialog = false; onToggleDrill(true) }) { Text("Empezar") } },
            dismissButton = { TextButton(onClick = { drillDialog = false }) { Text("Cancelar") } },
            title = { Text("🧪 Simulacro de SOS", fontWeight = FontWeight.Black) },
            text = {
                Text("Todo como en un SOS real, paso por paso, sin llamar al 123 ni avisar a nadie.",
                    color = Palette.muted)
            },
            containerColor = Palette.ink2,
        )
    }

    // onErase runs only from the red confirm button, after the dialog has been closed.
    if (eraseDialog) {
        AlertDialog(
            onDismissRequest = { eraseDialog = false },
            confirmButton = {
                Button(onClick = { eraseDialog = false; onErase() },
                    colors = ButtonDefaults.buttonColors(containerColor = Palette.coral)) {
                    Text("Borrar", color = Color.White, fontWeight = FontWeight.Bold)
                }
            },
            dismissButton = { TextButton(onClick = { eraseDialog = false }) { Text("Cancelar") } },
            title = { Text("¿Borrar todo?", fontWeight = FontWeight.Black) },
            text = {
                Text("Se eliminan tus reportes, nivel, insignias, contactos y verificación de este dispositivo. No se puede deshacer.", color = Palette.muted)
            },
            containerColor = Palette.ink2,
        )
    }
}

/**
 * The caller's modifier is applied before glass and padding, so a highlight border wraps the whole
 * card.
 */
@Composable
private fun Section(title: String, modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Column(modifier.fillMaxWidth().glass().padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // The title is drawn in upper case whatever case it is given in.
        Text(title.uppercase(), color = Palette.mint, fontSize = 10.sp, fontWeight = FontWeight.Black)
        content()
    }
}

/**
 * One row of a list: the title and an optional detail line, each cut to one line, with the actions
 * on the right. A null detail leaves the title alone.
 */
@Composable
private fun Line(title: String, detail: String?, actions: @Composable () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, color = Palette.text, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1)
            if (detail != null) Text(detail, color = Palette.muted, fontSize = 11.sp, maxLines = 1)
        }
        actions()
    }
}

/**
 * The whole row is clickable and flips the current value, and the Switch calls the same callback,
 * so either one changes the setting.
 */
@Composable
private fun Toggle(label: String, on: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).clickable { onChange(!on) }.padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = Palette.text, fontSize = 13.sp, modifier = Modifier.weight(1f))
        Switch(
            checked = on, onCheckedChange = onChange,
            colors = SwitchDefaults.colors(checkedThumbColor = Color(0xFF062A1C), checkedTrackColor = Palette.mint),
        )
    }
}

/** The newest fix either provider already holds, as the map does on start; null without one or
 *  without permission. */
@SuppressLint("MissingPermission")
private fun lastFix(context: Context): Location? {
    // Each provider is asked separately. runCatching turns a refusal, such as a missing
    // permission, into null. The newer of the two fixes by time wins, and the result is null when
    // neither has one.
    val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    return listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
        .mapNotNull { runCatching { lm.getLastKnownLocation(it) }.getOrNull() }
        .maxByOrNull { it.time }
}
