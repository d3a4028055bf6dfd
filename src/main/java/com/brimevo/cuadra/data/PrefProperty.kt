/*
 * Backs a delegated property with Compose state that is loaded from the SharedPreferences in
 * settings at construction and written back on each assignment, so reads are served from memory.
 */
package com.brimevo.cuadra.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class PrefProperty<T>(
    private val def: T,
    private val settings: Settings,
    private val key: String,
) : ReadWriteProperty<Any?, T> {

    private var state by mutableStateOf(read())

    /**
     * The preference type follows the runtime type of def, so a def of any other type is returned
     * without reading prefs.
     */
    @Suppress("UNCHECKED_CAST")
    private fun read(): T = when (def) {
        is Int -> settings.prefs.getInt(key, def) as T
        is Boolean -> settings.prefs.getBoolean(key, def) as T
        is String -> (settings.prefs.getString(key, def) as String) as T
        else -> def
    }

    override fun getValue(thisRef: Any?, property: KProperty<*>): T = state

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        state = value
        val editor = settings.prefs.edit()
        // Values that are not Int, Boolean or String update only the in-memory state.
        when (value) {
            is Int -> editor.putInt(key, value)
            is Boolean -> editor.putBoolean(key, value)
            is String -> editor.putString(key, value)
        }
        editor.apply()
    }
}
