package com.brimevo.cuadra.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Estado de la pantalla "Reportar un problema": si está abierta y desde qué pantalla. */
object ReportProblemUi {
    /**
     * Compose state: composables reading these recompose when they change.
     */
    var open by mutableStateOf(false)
    var screen by mutableStateOf("mapa")
}
