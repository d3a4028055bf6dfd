package com.brimevo.cuadra.ui

import androidx.compose.runtime.MutableState
import com.brimevo.cuadra.data.ContactInvites
import com.brimevo.cuadra.data.Settings

/** Pide la confirmación del contacto y guarda en la nota el texto que devuelve. */
internal suspend fun confirmContactNote(s: Settings, contactNote: MutableState<String>) {
    // Suspends until askToConfirm returns, then overwrites the note with its result.
    contactNote.value = ContactInvites.askToConfirm(s)
}
