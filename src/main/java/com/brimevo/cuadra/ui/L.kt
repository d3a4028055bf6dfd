package com.brimevo.cuadra.ui

import java.util.Locale

/** Textos en dos idiomas: inglés solo si el teléfono está en inglés; si no, español. */
object L {
    fun tr(es: String, en: String): String = if (Locale.getDefault().language == "en") en else es
}
