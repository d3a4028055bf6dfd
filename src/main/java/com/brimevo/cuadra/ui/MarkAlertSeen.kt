package com.brimevo.cuadra.ui

import com.brimevo.cuadra.data.Api
import com.brimevo.cuadra.data.Settings

/** Responde a la alerta como vista; los fallos se ignoran. */
suspend fun markAlertSeen(alert: Api.Alert, settings: Settings) {
    // runCatching swallows every failure, so callers never learn whether the response was sent.
    runCatching { Api.respond(alert.tripId, "seen", settings.myName) }
}
