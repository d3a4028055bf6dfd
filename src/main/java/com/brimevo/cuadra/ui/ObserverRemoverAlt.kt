/*
 * Ends a DisposableEffect by unregistering the given observer from the lifecycle of `life`.
 */
package com.brimevo.cuadra.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class ObserverRemoverAlt(
    private val life: LifecycleOwner,
    private val obs: LifecycleEventObserver
) : DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves composition or its keys change.
     */
    override fun dispose() = life.lifecycle.removeObserver(obs)
}
