package com.brimevo.cuadra.data

/** Frases en español que se repiten en la app. */
object Words {
    /** "Ana", "Ana y Luis", "Ana, Luis y Eva". */
    fun names(list: List<String>): String = when (list.size) {
        0 -> ""
        1 -> list[0]
        else -> list.dropLast(1).joinToString(", ") + " y " + list.last()
    }

    /** Los nombres de los contactos, o "tus contactos" si no hay ninguno. */
    fun contactNames(contacts: List<Settings.Contact>): String =
        names(contacts.map { it.name }).ifEmpty { "tus contactos" }

    /** "1 reporte", "3 reportes". */
    fun count(n: Int, one: String, many: String) = "$n ${if (n == 1) one else many}"

    /** "5 min", "1 h", "2 h 10 min". */
    fun duration(min: Int): String = when {
        min < 60 -> "$min min"
        min % 60 == 0 -> "${min / 60} h"
        else -> "${min / 60} h ${min % 60} min"
    }

    /** "hace un momento", "hace 5 min", "hace 2 h", "hace 3 días". */
    fun ago(t: Long, now: Long = System.currentTimeMillis()): String {
        val min = ((now - t) / 60_000L).coerceAtLeast(0L)
        return when {
            min < 1 -> "hace un momento"
            min < 60 -> "hace $min min"
            min < 24 * 60 -> "hace ${min / 60} h"
            else -> "hace ${count((min / (24 * 60)).toInt(), "día", "días")}"
        }
    }

    /** "se va en 25 min", o "ya se fue" cuando venció. */
    fun expiresIn(t: Long, now: Long = System.currentTimeMillis()): String {
        val min = ((t - now + 59_999L) / 60_000L).toInt()
        return if (min <= 0) "ya se fue" else "se va en ${duration(min)}"
    }
}
