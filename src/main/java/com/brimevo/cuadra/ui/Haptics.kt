package com.brimevo.cuadra.ui

import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

/**
 * Vibraciones cortas de la interfaz, a través de la vista, así que siguen el ajuste de
 * respuesta táctil del sistema. Cada una es un valor, para poder pasarla como acción.
 */
class Haptics(private val view: View) {
    /** Algo quedó hecho (enviar, confirmar). */
    val confirm: () -> Unit = { view.performHapticFeedback(HapticFeedbackConstants.CONFIRM) }
    /** Un paso pequeño (deshacer, cambiar de hora). */
    val tick: () -> Unit = { view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK) }
    /** Algo salió mal o pide atención. */
    val alert: () -> Unit = { view.performHapticFeedback(HapticFeedbackConstants.REJECT) }
    /** Un corte: limpiar, cancelar, cambiar de segmento. */
    val segment: () -> Unit = { view.performHapticFeedback(HapticFeedbackConstants.SEGMENT_TICK) }
}

/** Lo provee MainActivity para toda la pantalla. */
val LocalHaptics = staticCompositionLocalOf<Haptics> { error("LocalHaptics no está provisto") }

/** LongPress da la vibración de confirmar; cualquier otro tipo, un tick. */
fun buzz(haptics: Haptics, type: HapticFeedbackType) {
    if (type == HapticFeedbackType.LongPress) haptics.confirm() else haptics.tick()
}
