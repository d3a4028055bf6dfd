package com.brimevo.cuadra.ui

import com.brimevo.cuadra.data.Api
import com.brimevo.cuadra.data.ApiException
import com.brimevo.cuadra.data.Settings

suspend fun respondComing(
    activeAlert: Api.Alert,
    settings: Settings,
    showToast: (String) -> Unit,
) {
    // The toast below says whether the response was sent, or what stopped it.
    runCatching {
        Api.respond(
            activeAlert.tripId,
            "coming",
            settings.myName.ifBlank { "Un contacto" },
        )
    }.onSuccess { showToast("Le avisamos que vas en camino.") }
        .onFailure { showToast((it as? ApiException)?.message ?: "Sin conexión: no pudimos avisarle que vas en camino.") }
}
