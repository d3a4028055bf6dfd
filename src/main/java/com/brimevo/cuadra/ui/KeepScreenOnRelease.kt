package com.brimevo.cuadra.ui

import android.view.View

import androidx.compose.runtime.DisposableEffectResult

/** Deja de mantener la pantalla encendida al salir de la composición. */
class KeepScreenOnRelease(private val hostView: View) : DisposableEffectResult {
    /**
     * This always sets false, even if keepScreenOn was already on before the effect.
     */
    override fun dispose() { hostView.keepScreenOn = false }
}
