/*
 * Backs a String property with a stored preference under key, holding the value in Compose state
 * so that getValue reads the cached copy without touching storage. The entry is loaded once at
 * construction, and setValue updates the state before writing.
 */
package com.brimevo.cuadra.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class StringPrefDelegate (
    private val def: String,
    private val settings: Settings,
    private val key: String
) : ReadWriteProperty<Any?, String> {
    private var state by mutableStateOf(read())
    @Suppress("UNCHECKED_CAST")
    private fun read(): String {
        // With def typed String, only the String branch matches, and getString returns def when
        // key is absent.
        return when (val current: Any = def) {
            is Int -> settings.prefs.getInt(key, current) as String
            is Boolean -> settings.prefs.getBoolean(key, current) as String
            is String -> settings.prefs.getString(key, current) as String
            else -> def
        }
    }
    override fun getValue(thisRef: Any?, property: KProperty<*>): String {
        return state
    }
    override fun setValue(thisRef: Any?, property: KProperty<*>, value: String) {
        state = value
        with(settings.prefs.edit()) {
            when (val stored: Any = value) {
                is Int -> putInt(key, stored)
                is Boolean -> putBoolean(key, stored)
                is String -> putString(key, stored)
            }
            // apply() commits the put queued in this editor.
            apply()
        }
    }
}
