package com.brimevo.cuadra.data

import android.location.Location
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Estado del pánico en curso, expuesto como flow para que cualquier
 * pantalla lo observe desde una sola fuente de verdad.
 */
object SosSession {

    data class State(
        val active: Boolean,
        val drill: Boolean,
        val source: String,
        val startedAt: Long,
        val items: List<Item>,
        val callPlaced: Boolean,
        val tripUrl: String?,
        /** Hasta qué instante se puede cancelar el pánico; null si no hay ventana. */
        val cancelUntil: Long? = null,
        /** A quiénes se avisó. */
        val helpers: List<String> = emptyList(),
    )

    enum class Mark { WAIT, OK, WARN, FAIL }

    data class Item(val key: String, val mark: Mark, val text: String)

    private val _state = MutableStateFlow(
        State(false, false, "", 0L, emptyList(), false, null),
    )
    val state: StateFlow<State> = _state.asStateFlow()

    /** Se marca cuando el usuario cancela el pánico. */
    @Volatile var cancelled: Boolean = false

    /** Hasta cuándo la cuenta regresiva deja cancelar el pánico. */
    var cancelUntil: Long?
        get() = _state.value.cancelUntil
        @Synchronized set(until) { _state.value = _state.value.copy(cancelUntil = until) }

    fun cancel() { cancelled = true }

    var helpers: List<String>
        get() = _state.value.helpers
        @Synchronized set(h) { _state.value = _state.value.copy(helpers = h) }

    /** Última ubicación conocida. */
    @Volatile var location: Location? = null
    @Volatile var trip: Api.Trip? = null
        @Synchronized set(v) { field = v; _state.value = _state.value.copy(tripUrl = v?.url) }
    @Volatile var callPlaced: Boolean = false
        @Synchronized set(v) { field = v; _state.value = _state.value.copy(callPlaced = v) }

    /**
     * A drill never counts as active; drillRunning covers that case.
     */
    val active get() = _state.value.active && !_state.value.drill
    val drillRunning get() = _state.value.active && _state.value.drill

    fun start(source: String, drill: Boolean) {
        trip = null; callPlaced = false; cancelled = false; location = null
        // Building a fresh State also resets cancelUntil and helpers to their defaults.
        _state.value = State(true, drill, source, System.currentTimeMillis(), emptyList(), false, null)
    }

    /**
     * Serializes the read-copy-write of items so two concurrent calls cannot drop each other's
     * entry. The setters above and stop() hold the same lock for theirs.
     */
    @Synchronized
    fun set(key: String, mark: Mark, text: String) {
        val cur = _state.value
        val list = cur.items.toMutableList()
        val i = list.indexOfFirst { it.key == key }
        // An existing key keeps its position and new keys are appended, so items stay in first-set
        // order.
        if (i >= 0) list[i] = Item(key, mark, text) else list.add(Item(key, mark, text))
        _state.value = cur.copy(items = list)
    }

    /**
     * Null when the key was never set.
     */
    fun mark(key: String): Mark? = _state.value.items.firstOrNull { it.key == key }?.mark

    /**
     * Resumen de todos los ítems en una línea. Cada texto lleva un glifo de
     * estado al inicio para ser legible de un vistazo.
     */
    fun summary(): String = _state.value.items.joinToString(" · ") {
        // The glyph carries its own trailing space, so an OK item "Call" gives "✓ Call".
        glyph(it.mark) + it.text
    }

    fun glyph(m: Mark) = when (m) {
        Mark.WAIT -> "… "
        Mark.OK   -> "✓ "
        Mark.WARN -> "! "
        Mark.FAIL -> "✕ "
    }

    /**
     * Only active is cleared; items, source and callPlaced stay readable after stopping.
     */
    @Synchronized
    fun stop() {
        _state.value = _state.value.copy(active = false)
        trip = null
    }
}
