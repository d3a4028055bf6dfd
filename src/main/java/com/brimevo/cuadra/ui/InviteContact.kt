package com.brimevo.cuadra.ui

import com.brimevo.cuadra.data.ContactInvites
import com.brimevo.cuadra.data.Settings

/** Envía la invitación al contacto indicado. */
suspend fun inviteContact(settings: Settings, contact: Settings.Contact) {
    // Failures from invite propagate to the caller, since nothing is caught here.
    ContactInvites.invite(settings, contact)
}
