/*
 * A generic form of the preference delegates: a property of type T is kept in Compose state,
 * loaded from settings.prefs at construction and again by reload(), and written back on each set.
 */
package com.brimevo.cuadra.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class PrefDelegate<T : Any> (
    private val def: T,
    private val settings: Settings,
    private val key: String
) : ReadWriteProperty<Any?, T> {
    private var state by mutableStateOf(read())
    @Suppress("UNCHECKED_CAST")
    private fun read(): T {
        // The branch follows the runtime type of def, so the default decides how the key is read.
        // For any other type, def is returned and nothing is read.
        return when (def) {
            is Int -> settings.prefs.getInt(key, def) as T
            is Boolean -> settings.prefs.getBoolean(key, def) as T
            is String -> settings.prefs.getString(key, def) as T
            else -> def
        }
    }
    /** Reads the value again, as Settings.wipe needs. */
    fun reload() { state = read() }
    override fun getValue(thisRef: Any?, property: KProperty<*>): T {
        return state
    }
    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        state = value
        with(settings.prefs.edit()) {
            // A value of any other type changes only the state, and the edit is applied with no
            // entry put.
            when (value) {
                is Int -> putInt(key, value)
                is Boolean -> putBoolean(key, value)
                is String -> putString(key, value)
            }
            apply()
        }
    }
}
