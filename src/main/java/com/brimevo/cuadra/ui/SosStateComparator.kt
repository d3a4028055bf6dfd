package com.brimevo.cuadra.ui

import com.brimevo.cuadra.data.SosReadiness

/** Orden de la lista: lo que falta arriba, lo completo en medio, lo apagado al fondo. */
internal class SosStateComparator : Comparator<SosReadiness.Item> {
    override fun compare(a: SosReadiness.Item, b: SosReadiness.Item): Int {
        fun r(i: SosReadiness.Item) = when (i.state) {
            SosReadiness.State.MISSING -> 0
            SosReadiness.State.OK -> 1
            SosReadiness.State.OFF -> 2
        }
        // Ties keep their input order when used with a stable sort such as sortedWith.
        return r(a).compareTo(r(b))
    }
}
