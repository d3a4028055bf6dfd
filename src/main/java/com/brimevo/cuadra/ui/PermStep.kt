package com.brimevo.cuadra.ui

// Un paso de la pantalla de permisos: qué se pide, por qué y si es obligatorio.
internal data class PermStep(
    val key: String,
    val emoji: String,
    val title: String,
    val why: String,
    val detail: String,
    val required: Boolean,
    val available: Boolean = true
)
