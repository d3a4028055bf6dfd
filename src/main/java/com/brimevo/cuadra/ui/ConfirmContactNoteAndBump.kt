package com.brimevo.cuadra.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.brimevo.cuadra.data.ContactInvites
import com.brimevo.cuadra.data.Settings

/**
 * Pide la confirmación del contacto, guarda en la nota el texto que devuelve y
 * bumpea `readyTick` para que el estado se vuelva a evaluar.
 */
internal suspend fun confirmContactNoteAndBump(
    s: Settings,
    contactNote: MutableState<String>,
    readyTick: MutableIntState
) {
    contactNote.value = ContactInvites.askToConfirm(s)
    // Bumped only after the note is set, so a re-read sees the new text; a throwing askToConfirm
    // skips it.
    readyTick.intValue = readyTick.intValue + 1
}
