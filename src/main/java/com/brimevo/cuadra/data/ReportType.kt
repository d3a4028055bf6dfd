/*
 * Lists the kinds of report, each with a label, emoji, lifetime in minutes, several flags, a
 * publish delay and a hex color. Report saves the constant name, so renaming a constant breaks
 * reading stored reports.
 */
package com.brimevo.cuadra.data

enum class ReportType(
    val label: String,
    val emoji: String,
    val ttlMinutes: Int,
    val needsCorroboration: Boolean,
    val coarse: Boolean,
    val publishDelayMin: Int,
    val `public`: Boolean,
    // color en hex
    val color: String,
) {
    ATRACO("Atraco / hurto", "🚨", 240, false, false, 0, true, "#FF4D4D"),
    CELULAR("Robo de celular", "📱", 240, false, false, 0, true, "#FF7A45"),
    FLETEO("Fleteo / paseo millonario", "🏧", 360, false, false, 0, true, "#FFB020"),
    COSQUILLEO("Cosquilleo en transporte", "🚌", 180, false, false, 0, true, "#FFD54F"),
    TESTIGO("Vi un atraco", "👀", 120, false, false, 0, true, "#FF8FA3"),
    /**
     * Only type with needsCorroboration set.
     */
    GRUPO("Grupo / motos sospechosas", "🏍️", 90, true, false, 0, true, "#C77DFF"),
    OSCURO("Zona oscura / sola", "🌑", 360, false, false, 0, true, "#6C8CFF"),
    /**
     * Only type that is coarse or has a non-zero publish delay, here 15 minutes.
     */
    POLICIA("Policía presente", "👮", 60, false, true, 15, true, "#3DDC97"),
    /**
     * ttlMinutes is 0, and it is the only type with public set to false.
     */
    LLEGUE("Llegué bien", "✅", 0, false, false, 0, false, "#3DDC97"),
}
