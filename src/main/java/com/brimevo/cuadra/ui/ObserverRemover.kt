package com.brimevo.cuadra.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

// Al salir del DisposableEffect quita el observador del ciclo de vida.
internal class ObserverRemover(
    private val life: LifecycleOwner,
    private val obs: LifecycleEventObserver
) : DisposableEffectResult {
    /**
     * Must remove the exact instance added, or it keeps receiving lifecycle events after disposal.
     */
    override fun dispose() = life.lifecycle.removeObserver(obs)
}
