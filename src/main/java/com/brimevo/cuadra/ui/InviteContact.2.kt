package com.brimevo.cuadra.ui

import com.brimevo.cuadra.data.ContactInvites
import com.brimevo.cuadra.data.Settings

/** Envía la invitación al contacto indicado. */
internal suspend fun inviteContact(s: Settings, c: Settings.Contact) {
    // Any exception from invite propagates to the caller unchanged.
    ContactInvites.invite(s, c)
}
