/*
 * Runs a two-stage email check: the user enters an address, `send` validates it and calls
 * `Api.authStart`, and the form switches to a six-digit code field. `confirm` calls
 * `Api.authVerify`, hands the result to `store.markVerified`, saves the address in
 * `settings.identity` and then calls `onVerified`. All state lives in remembered variables inside
 * `EmailVerifyForm`; a countdown effect advances `now` so the resend button unlocks 30 seconds
 * after each send. `EmailVerifyDialog` wraps the form with a reason line, and `ActionButton` draws
 * the full-width button used in both stages.
 */
package com.brimevo.cuadra.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.brimevo.cuadra.data.Api
import com.brimevo.cuadra.data.ApiException
import com.brimevo.cuadra.data.ReportStore
import com.brimevo.cuadra.data.Settings

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Resend lockout. The countdown loop runs until 31 000 ms, past this limit, so `now` is updated at
 * least once after `remaining` reaches 0; otherwise the resend button would stay disabled.
 */
private const val RESEND_AFTER_MS = 30_000L

// Verificacion de cuenta en dos pasos: primero el correo, luego el codigo
// de 6 digitos que llega a ese correo.
@Composable
fun EmailVerifyForm(
    store: ReportStore,
    settings: Settings,
    onVerified: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Coroutines from this scope are cancelled when the form leaves composition, so closing the
    // dialog abandons any request in flight.
    val scope = rememberCoroutineScope()
    val focus = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    val codeFocus = remember { FocusRequester() }
    // Starts from the stored identity, which `confirm` overwrites, so a returning user sees their
    // last verified address.
    var email by remember { mutableStateOf(settings.identity) }
    var code by remember { mutableStateOf("") }
    // `sent` chooses the stage; `busy` disables inputs and guards `confirm` against double
    // submits.
    var sent by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Whatever `authStart` returns; when non-null it is shown in the code field's label.
    var devCode by remember { mutableStateOf<String?>(null) }
    // 0 means nothing has been sent yet, which also stops the countdown loop and the focus
    // request.
    var sentAt by remember { mutableLongStateOf(0L) }
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }

    // Reloj de la cuenta regresiva del reenvio: corre mientras no pasa el plazo.
    LaunchedEffect(sentAt) {
        // Keyed on `sentAt`, so each resend restarts the loop with a fresh stamp.
        while (sentAt > 0L && System.currentTimeMillis() - sentAt < 31_000L) {
            now = System.currentTimeMillis()
            delay(500)
        }
    }

    fun send() {
        error = null
        if (!email.contains("@") ||
            !email.substringAfterLast("@").contains(".") ||
            email.contains(" ")
        ) {
            error = "Escribe un correo válido, como nombre@correo.example"
            return
        }
        // On failure `sent` keeps its old value, so a failed resend leaves the user on the code
        // stage.
        scope.launch {
            busy = true
            try {
                devCode = Api.authStart(email)
                sent = true
                sentAt = System.currentTimeMillis()
                // Setting `now` here makes `remaining` read 30 immediately, without waiting for
                // the first 500 ms tick.
                now = sentAt
                code = ""
            } catch (e: ApiException) {
                error = e.message
            } catch (e: Exception) {
                error = "Sin conexión. Revisa tus datos o el Wi-Fi e intenta de nuevo."
            }
            busy = false
        }
    }

    // The auto-confirm on the sixth digit, the Done key and the button can all call this, so the
    // `busy` check drops repeat submits.
    fun confirm() {
        if (busy) return
        error = null
        scope.launch {
            busy = true
            try {
                val redeemed = Api.authVerify(email, code.trim())
                // Verification is recorded before `onVerified` runs, so the caller already sees
                // the verified state. Focus and keyboard are released first so they do not stay up
                // after the form goes away.
                store.markVerified(redeemed)
                settings.identity = email
                focus.clearFocus(true)
                keyboard?.hide()
                onVerified()
            } catch (e: ApiException) {
                // Codigo rechazado: se limpia para volver a escribirlo.
                error = e.message
                code = ""
            } catch (e: Exception) {
                // Unlike a rejection, `code` is kept here, so the user can retry with the same
                // digits.
                error = "Sin conexión. Tu código sigue sirviendo: intenta de nuevo."
            }
            busy = false
        }
    }

    Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (!sent) {
            OutlinedTextField(
                value = email,
                onValueChange = { email = it.trim().lowercase() },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
                singleLine = true,
                label = { Text("Correo electrónico") },
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Email,
                    imeAction = ImeAction.Send,
                ),
                keyboardActions = KeyboardActions(onSend = { send() }),
            )
            error?.let { Text(it, color = Palette.coral, fontSize = 12.sp) }
            ActionButton(if (busy) "Enviando…" else "Enviarme el código", !busy) {
                send()
            }
        } else {
            Text(
                "Te enviamos un código de 6 dígitos a $email.",
                color = Palette.text,
                fontSize = 13.sp,
            )
            OutlinedTextField(
                value = code,
                onValueChange = { raw ->
                    code = raw.filter { it.isDigit() }.take(6)
                    // Al completar los 6 digitos se confirma solo.
                    if (code.length == 6) confirm()
                },
                modifier = Modifier.fillMaxWidth().focusRequester(codeFocus),
                enabled = !busy,
                singleLine = true,
                label = { Text(if (devCode != null) "Código (dev: $devCode)" else "Código") },
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.NumberPassword,
                    imeAction = ImeAction.Done,
                ),
                keyboardActions = KeyboardActions(onDone = { if (code.length == 6) confirm() }),
            )
            // Tras cada envio el foco pasa al campo del codigo.
            LaunchedEffect(sentAt) {
                // `requestFocus` can throw if the field is not yet attached to its requester, so
                // the failure is swallowed.
                if (sentAt > 0L) runCatching { codeFocus.requestFocus() }
            }
            error?.let { Text(it, color = Palette.coral, fontSize = 12.sp) }
            Text(
                "¿No llega? Revisa spam o promociones y márcalo como \"no es spam\".",
                color = Palette.muted,
                fontSize = 12.sp,
                lineHeight = 16.sp,
            )
            ActionButton(
                if (busy) "Verificando…" else "Confirmar",
                !busy && code.length == 6,
            ) {
                confirm()
            }
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // Segundos que faltan para poder reenviar el codigo.
                val remaining = ((RESEND_AFTER_MS - (now - sentAt)) / 1000L).toInt()
                TextButton(onClick = { send() }, enabled = !busy && remaining <= 0) {
                    Text(
                        if (remaining > 0) "Reenviar en $remaining s" else "Reenviar código",
                        fontSize = 13.sp,
                    )
                }
                // Returns to the address stage but leaves `sentAt` and `devCode` unchanged, so a
                // running countdown keeps its time until the next send.
                TextButton(
                    onClick = {
                        sent = false
                        code = ""
                        error = null
                    },
                    enabled = !busy,
                ) {
                    Text("Cambiar correo")
                }
            }
        }
    }
}

/**
 * The dialog's confirm slot is empty because the form carries its own buttons. It does not close
 * itself on success; the caller must do that from `onVerified`.
 */
@Composable
fun EmailVerifyDialog(
    store: ReportStore,
    settings: Settings,
    reason: String,
    onDismiss: () -> Unit,
    onVerified: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cerrar") } },
        title = { Text("Verifica tu correo") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(reason, color = Palette.muted, fontSize = 13.sp, lineHeight = 18.sp)
                // The form is created without a modifier, so it uses the default.
                EmailVerifyForm(store, settings, onVerified)
            }
        },
        containerColor = Palette.ink2,
    )
}

/**
 * Draws a styled `Text` as a button. The interaction source is shared between `pressScale` and
 * `clickable`, so the press effect follows real clicks; the ripple is turned off. Clipping comes
 * before the background so the gradient gets rounded corners, and padding comes last so it stays
 * inside the tappable area.
 */
@Composable
private fun ActionButton(text: String, enabled: Boolean, onClick: () -> Unit) {
    val interaction = rememberInteraction()
    Text(
        text,
        modifier = Modifier
            .fillMaxWidth()
            .pressScale(interaction, 0.97f)
            .clip(RoundedCornerShape(14.dp))
            .then(
                if (enabled) Modifier.background(Palette.mintGradient)
                else Modifier.background(Color(0x1AFFFFFF))
            )
            .clickable(
                interactionSource = interaction,
                indication = null,
                enabled = enabled,
                onClick = onClick,
            )
            .padding(vertical = 13.dp),
        color = if (enabled) Color(0xFF062A1C) else Palette.muted,
        fontSize = 15.sp,
        fontWeight = FontWeight.Black,
        textAlign = TextAlign.Center,
    )
}
