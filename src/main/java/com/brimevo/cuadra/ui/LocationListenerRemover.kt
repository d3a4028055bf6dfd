/*
 * Stops location updates for one listener when the owning disposable effect is disposed.
 */
package com.brimevo.cuadra.ui

import android.location.LocationListener
import android.location.LocationManager

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

/** Quita el listener de ubicación al salir de la composición. */
class LocationListenerRemover(
    private val scope: DisposableEffectScope,
    private val manager: LocationManager,
    private val listener: LocationListener,
) : DisposableEffectResult {
    override fun dispose() {
        // runCatching swallows any exception from removeUpdates, so disposal never throws back
        // into composition.
        runCatching { manager.removeUpdates(listener) }
    }
}
