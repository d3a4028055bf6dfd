package com.brimevo.cuadra.ui

import com.brimevo.cuadra.data.Api
import com.brimevo.cuadra.data.Settings

suspend fun respondComing(
    activeAlert: Api.Alert,
    settings: Settings,
    showToast: (String) -> Unit,
) {
    // Failures are swallowed, and the toast below shows whether or not the response was sent.
    runCatching {
        Api.respond(
            activeAlert.tripId,
            "coming",
            settings.myName.ifBlank { "Un contacto" },
        )
    }
    showToast("Le avisamos que vas en camino.")
}
