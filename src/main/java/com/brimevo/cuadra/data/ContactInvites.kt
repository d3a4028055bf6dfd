package com.brimevo.cuadra.data

/**
 * Invitaciones por correo a los contactos, enviadas a través del backend.
 */
object ContactInvites {

    /** Invita a un solo contacto y guarda lo que quedó. */
    suspend fun invite(settings: Settings, contact: Settings.Contact): Boolean {
        // Errors are swallowed: false means nothing was stored.
        val result = runCatching { Api.inviteContacts(listOf(contact), settings.myName) }
        result.onSuccess { settings.putContactStates(it) }
        return result.isSuccess
    }

    /**
     * Le pide el OK a toda la cuadra y redacta lo que pasó, nombre por
     * nombre. Los ya confirmados se omiten.
     */
    suspend fun askToConfirm(settings: Settings): String {
        // Only unconfirmed contacts are sent; with none, no request is made.
        val pending = settings.contacts.filter { settings.stateOf(it) != "confirmed" }
        if (pending.isEmpty()) return "Todos tus contactos ya confirmaron."

        // Any failure gives the offline message and leaves stored states untouched.
        val answers = runCatching { Api.inviteContacts(pending, settings.myName) }
            .getOrNull() ?: return "Sin conexión: no pudimos escribirles. Intenta de nuevo en un rato."
        settings.putContactStates(answers)

        // Matches answers to pending contacts by email, ignoring case. Returns null when nobody
        // matches, so that sentence is left out.
        fun who(filter: (Api.ContactStatus) -> Boolean): List<String>? =
            pending.filter { contact ->
                answers.any { it.email.equals(contact.email, true) && filter(it) }
            }.map { it.name }.takeIf { it.isNotEmpty() }

        val fresh = who { it.sentNow }
        // Sent on an earlier call but not now, so the person is asked to check spam instead of
        // being written to again.
        val spam = who { !it.sentNow && it.status == "sent" }
        val failed = who { it.status == "error" }

        return buildList {
            fresh?.let { add("${le(it).replaceFirstChar { c -> c.uppercase() }} escribimos a ${Words.names(it)}.") }
            spam?.let {
                add("Ya ${le(it)} escribimos hoy a ${Words.names(it)}: que revise${if (it.size == 1) "" else "n"} spam o promociones.")
            }
            failed?.let { add("No pudimos escribir${le(it)} a ${Words.names(it)}: revisa el correo.") }
        }.joinToString(" ").ifEmpty { "Listo." }
    }

    private fun le(list: List<String>) = if (list.size == 1) "le" else "les"

    /** Consulta el estado de los contactos en el backend y lo guarda. */
    suspend fun refresh(settings: Settings) {
        val emails = settings.contacts.map { it.email }
        if (emails.isEmpty()) return
        runCatching { Api.contactStatus(emails) }.onSuccess { settings.putContactStates(it) }
    }
}
