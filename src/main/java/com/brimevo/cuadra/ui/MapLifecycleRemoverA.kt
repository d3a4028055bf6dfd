package com.brimevo.cuadra.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** Quita el observador del ciclo de vida al salir de la composición. */
class MapLifecycleRemoverA(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        // Without this the observer stays registered after the composition that added it is gone.
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
