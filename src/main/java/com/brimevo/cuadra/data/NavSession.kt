package com.brimevo.cuadra.data

import android.location.Location
import java.util.Calendar
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The active navigation session: the current route, latest location and route state, check-in
 * prompts, one-shot events, and the movement/reroute bookkeeping read and updated by callers.
 */
object NavSession {

    /** Active trip metadata; state transitions come through [update]. */
    data class Session(
        val geom: Navigation.RouteGeom,
        val destName: String,
        val destLat: Double,
        val destLon: Double,
        val mode: String,
        val trip: Api.Trip?,
        val startedAt: Long,
    )

    /** One-shot events for the UI to react to. */
    sealed class Event {
        data object Rerouted : Event()
        data class Alerted(val sent: Boolean) : Event()
        data class Arrived(val destName: String, val lat: Double, val lon: Double) : Event()
    }

    private val _session = MutableStateFlow<Session?>(null)
    val session: StateFlow<Session?> = _session.asStateFlow()

    private val _location = MutableStateFlow<Location?>(null)
    val location: StateFlow<Location?> = _location.asStateFlow()

    private val _state = MutableStateFlow<Navigation.State?>(null)
    val state: StateFlow<Navigation.State?> = _state.asStateFlow()

    private val _rerouting = MutableStateFlow(false)
    val rerouting: StateFlow<Boolean> = _rerouting.asStateFlow()

    /** Pending check-in: (reason, deadline ms). Null = no prompt active. */
    private val _checkIn = MutableStateFlow<Pair<String, Long>?>(null)
    val checkIn: StateFlow<Pair<String, Long>?> = _checkIn.asStateFlow()

    private val _events = MutableStateFlow<Event?>(null)
    val events: StateFlow<Event?> = _events.asStateFlow()

    val active: Boolean get() = _session.value != null

    // ---- movement and reroute bookkeeping ----
    @Volatile var lastMoveAt = 0L
    @Volatile var lastMoveLoc: Location? = null
    @Volatile var alerted = false
    @Volatile var rerouteAnchor: Location? = null
    @Volatile var offRouteSince = 0L
    @Volatile var endedAs: String? = null

    fun start(s: Session) {
        _session.value = s
        _state.value = null
        _rerouting.value = false
        _checkIn.value = null
        _events.value = null
        // Idle time counts from the start of the session, not from 0.
        lastMoveAt = System.currentTimeMillis()
        lastMoveLoc = null
        alerted = false
        rerouteAnchor = null
        offRouteSince = 0L
        endedAs = null
    }

    /**
     * Leaves events, location, endedAs and the movement fields as they are, so a last event stays
     * readable after the session ends. Only start() resets them.
     */
    fun stop() {
        _session.value = null
        _state.value = null
        _rerouting.value = false
        _checkIn.value = null
    }

    fun attachTrip(t: Api.Trip) {
        _session.value = _session.value?.copy(trip = t)
    }

    fun replaceRoute(r: Api.Route) {
        _session.value = _session.value?.copy(geom = Navigation.RouteGeom(r))
        _events.value = Event.Rerouted
    }

    fun setRerouting(v: Boolean) { _rerouting.value = v }
    fun requestCheckIn(reason: String, seconds: Int = 30) {
        // Multiplying by 1000L keeps the product in Long. The default gives a deadline of now +
        // 30000 ms.
        _checkIn.value = reason to (System.currentTimeMillis() + seconds * 1000L)
    }
    /**
     * Acknowledging also restarts the movement timer.
     */
    fun ackCheckIn() { _checkIn.value = null; lastMoveAt = System.currentTimeMillis() }

    fun emit(e: Event) { _events.value = e }
    /**
     * Clearing matters because the flow ignores a value equal to the current one. Without it a
     * second Rerouted, a data object, would never reach collectors.
     */
    fun consumeEvent() { _events.value = null }

    /** Apply a location fix: recompute route state and bump "last movement" when meaningfully moved. */
    fun update(loc: Location): Navigation.State? {
        // With no session the fix is dropped and location is not stored.
        val s = _session.value ?: return null
        _location.value = loc
        // The local hour of the device is passed to compute.
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        val st = Navigation.compute(s.geom, loc.latitude, loc.longitude, hour)
        _state.value = st
        // Movement detector: a displacement of more than 25 m bumps `lastMoveAt`.
        val prev = lastMoveLoc
        // lastMoveLoc only advances past 25 m, so slow drift adds up against it. Steps of 10 m
        // bump lastMoveAt on the third step, at 30 m.
        if (prev == null || HexGrid.distanceM(prev.latitude, prev.longitude, loc.latitude, loc.longitude) > 25.0) {
            lastMoveAt = System.currentTimeMillis()
            lastMoveLoc = loc
        }
        return st
    }
}
