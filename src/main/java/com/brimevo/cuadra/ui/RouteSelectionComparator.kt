/*
 * Orders indexed routes so that the one whose index equals the selected state sorts last.
 */
package com.brimevo.cuadra.ui

import androidx.compose.runtime.MutableIntState

// Ordena dejando la ruta seleccionada al final.
class RouteSelectionComparator(
    private val selectedRoute: MutableIntState,
) : Comparator<IndexedValue<*>> {
    /**
     * Reads the state on every comparison, so it uses whatever selection is current.
     */
    private fun isRouteSelection(value: IndexedValue<*>): Boolean = value.index == selectedRoute.intValue

    /**
     * The selected route maps to 1 and all others to 0, so the others tie and a stable sort keeps
     * their order; with selection 1, [0,1,2] becomes [0,2,1].
     */
    override fun compare(
        a: IndexedValue<*>,
        b: IndexedValue<*>,
    ): Int = compareValues(if (isRouteSelection(a)) 1 else 0, if (isRouteSelection(b)) 1 else 0)
}
