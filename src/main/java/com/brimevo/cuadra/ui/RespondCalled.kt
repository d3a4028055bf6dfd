/*
 * Sends a "called" response for the alert's trip with the user's name, or a default name, and
 * ignores any failure.
 */
package com.brimevo.cuadra.ui

import com.brimevo.cuadra.data.Api
import com.brimevo.cuadra.data.Settings

suspend fun respondCalled(activeAlert: Api.Alert, settings: Settings) {
    runCatching {
        Api.respond(
            activeAlert.tripId,
            "called",
            settings.myName.ifBlank { "Un contacto" },
        )
    }
}
