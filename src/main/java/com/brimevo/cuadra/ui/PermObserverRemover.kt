/*
 * Ends a DisposableEffect by detaching `observer` from the lifecycle of `permLife`.
 */
package com.brimevo.cuadra.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class PermObserverRemover(
    private val permLife: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    /**
     * After this runs, `observer` no longer receives events from that lifecycle.
     */
    override fun dispose() = permLife.lifecycle.removeObserver(observer)
}
