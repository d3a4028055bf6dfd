package com.brimevo.cuadra.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** Quita el observador del ciclo de vida al salir de la composición. */
class OnboardingLifecycleRemover(
    private val owner: androidx.lifecycle.LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        // This detaches the observer so it cannot outlive the onboarding composition.
        owner.lifecycle.removeObserver(observer)
    }
}
