package com.brimevo.cuadra.ui

import android.view.Window
import android.view.WindowManager

import androidx.compose.runtime.DisposableEffectResult

/** Al salir de la composición devuelve el brillo de la pantalla al automático. */
class PocketOverlayBrightnessRestore(private val window: Window?) : DisposableEffectResult {
    override fun dispose() {
        // With a null window nothing is restored.
        window?.let { w ->
            val lp = w.attributes
            lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
            // Reassigning attributes applies the change. Editing lp alone does not.
            w.attributes = lp
        }
    }
}
