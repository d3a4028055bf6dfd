package com.brimevo.cuadra.data

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.edit
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import org.json.JSONArray
import org.json.JSONObject

/**
 * Everything the person chooses, stored privately on the device.
 */
class Settings(context: Context) {
    /**
     * wipe clears only this preferences file.
     */
    internal val prefs = context.getSharedPreferences("cuadra_settings", Context.MODE_PRIVATE)

    /** How each delegate reads its value again after wipe. */
    private val reloads = mutableListOf<() -> Unit>()

    /** Anonymous identifier, stored privately. */
    var identity by pref("identity", "")

    /** Radius in meters for location alerts. */
    var alertRadiusM by pref("alertRadius", 800)

    /** Which report types should produce a location alert. */
    var alertTypes by prefSet("alertTypes", ReportType.entries.filter { it.public }.map { it.name }.toSet())

    /** Quiet hours window, as hours of the day. */
    var quietHours by pref("quiet", false)
    /**
     * The defaults 23 to 6 cross midnight, so quietFrom can be greater than quietTo.
     */
    var quietFrom by pref("quietFrom", 23)
    var quietTo by pref("quietTo", 6)

    /** Decoy notification text. */
    var discreet by pref("discreet", false)

    /** Vibration when a new report arrives. */
    var haptics by pref("haptics", true)

    // ── Walking Safe voice guidance ──
    /** Spoken trip guidance. */
    var announceTrips by pref("announceTrips", true)
    /** Where spoken guidance is routed; defaults to "earbuds". */
    var voiceMode by pref("voiceMode", "earbuds")
    /** Audio-navigation tutorial completed. */
    var cuesLearned by pref("cuesLearned", false)
    /** Spatial audio cues while walking. */
    var navCues by pref("navCues", true)

    // ── SOS ──
    /** Panic gesture with no visible UI. */
    var silentSos by pref("silentSos", false)
    /** Call 123 as part of SOS. */
    var sosAutoCall by pref("sosAutoCall", true)
    /** Vibration while SOS runs. */
    var sosVibrate by pref("sosVibrate", true)
    /** Record audio with every SOS (off by default). */
    var sosRecordAudio by pref("sosAudio", false)
    /** SOS screen looks like the phone is off. */
    var sosFakeOff by pref("sosFakeOff", false)
    /** After triggering, allow a cancel window before SOS actually starts. */
    var sosCancelWindow by pref("sosCancel", false)

    // ── Walk With Me ──
    /** Your display name as trusted contacts see it. Optional. */
    var myName by pref("myName", "")

    /** First-run disclosure completed. */
    var onboarded by pref("onboarded", false)

    /** Shake-to-report: a shake opens the report form (on by default). */
    var shakeToReport by pref("shakeReport", true)

    // ── Saved places ──
    data class Place(val name: String, val emoji: String, val lat: Double, val lon: Double)

    /** Bumps on every change so Compose re-reads the place list. */
    var placesVersion by mutableStateOf(0)
        private set

    var places: List<Place>
        get() = try {
            // Any malformed entry throws, and then the whole list reads as empty, not just that
            // entry.
            val a = JSONArray(prefs.getString("places", "[]"))
            (0 until a.length()).map {
                val o = a.getJSONObject(it)
                Place(o.getString("name"), o.optString("emoji", "📍"), o.getDouble("lat"), o.getDouble("lon"))
            }
        } catch (_: Throwable) { emptyList() }
        set(v) {
            val a = JSONArray()
            v.forEach { a.put(JSONObject().put("name", it.name).put("emoji", it.emoji).put("lat", it.lat).put("lon", it.lon)) }
            prefs.edit().putString("places", a.toString()).apply()
            // places is parsed from prefs on every read and is not observable state, so this bump
            // is what makes Compose read it again.
            placesVersion++
        }

    // ── Walk with Me contacts (email only) ──
    data class Contact(val name: String, val email: String) {
        companion object {
            fun looksLikeEmail(v: String) =
                v.contains("@") && v.substringAfterLast("@").contains(".") && " " !in v

            fun from(name: String, email: String): Contact? {
                // Lowercasing keeps emails matching the lowercased keys in contactStates.
                val e = email.trim().lowercase()
                val n = name.trim()
                return if (n.isNotBlank() && looksLikeEmail(e)) Contact(n, e) else null
            }
        }
    }

    /** Bumps on every contacts OR status change so Compose re-reads the list and its state pills. */
    var contactsVersion by mutableStateOf(0)
        private set

    var contacts: List<Contact>
        get() = try {
            val a = JSONArray(prefs.getString("contacts", "[]"))
            (0 until a.length()).map {
                // An entry with no email reads as blank and is dropped.
                val o = a.getJSONObject(it); Contact(o.getString("name"), o.optString("email", ""))
            }.filter { it.email.isNotBlank() }
        } catch (_: Throwable) { emptyList() }
        set(v) {
            val a = JSONArray()
            v.forEach { a.put(JSONObject().put("name", it.name).put("email", it.email)) }
            prefs.edit().putString("contacts", a.toString()).apply()
            contactsVersion++
        }

    /** Map of contact email → circle status code, kept across backend refreshes. */
    var contactStates: Map<String, String>
        get() = try {
            val o = JSONObject(prefs.getString("contactStates", "{}")!!)
            o.keys().asSequence().associate { it to o.getString(it) }
        } catch (_: Throwable) { emptyMap() }
        private set(v) {
            prefs.edit().putString("contactStates", JSONObject(v).toString()).apply()
            contactsVersion++
        }

    fun putContactStates(list: List<Api.ContactStatus>) {
        val current = contactStates.toMutableMap()
        // Status "none" is removed rather than stored, so stateOf's default covers it.
        list.forEach { st ->
            if (st.status == "none") current.remove(st.email.lowercase())
            else current[st.email.lowercase()] = st.status
        }
        // Keep only entries that still match a saved contact.
        val allowed = contacts.map { it.email }.toSet()
        // One write and one version bump for the whole batch. States for removed contacts are
        // dropped here.
        contactStates = current.filterKeys { it in allowed }
    }

    /** Circle state of a contact; defaults to "none". */
    fun stateOf(c: Contact) = contactStates[c.email.lowercase()] ?: "none"

    /** Wipes everything, returning the app to a brand-new, private state. */
    fun wipe() {
        prefs.edit().clear().apply()
        // The delegates and what is remembered on the versions read the empty file again.
        reloads.forEach { it() }
        placesVersion++
        contactsVersion++
    }

    private fun <T : Any> pref(key: String, default: T) = PrefDelegate(default, this, key).also { reloads += it::reload }

    private fun prefSet(key: String, default: Set<String>) = object : ReadWriteProperty<Any?, Set<String>> {
        // Like PrefDelegate, this is read once at creation and then served from Compose state.
        private var state by mutableStateOf(prefs.getStringSet(key, default) ?: default)
        init { reloads += { state = default } }
        override fun getValue(thisRef: Any?, property: KProperty<*>) = state
        override fun setValue(thisRef: Any?, property: KProperty<*>, value: Set<String>) {
            state = value
            prefs.edit().putStringSet(key, value).apply()
        }
    }

}

private class PrefsDelegate<T>(private val default: T, private val prefs: SharedPreferences, private val key: String) : ReadWriteProperty<Any?, T> {
    /**
     * Read once when the delegate is created. After that, getValue serves this Compose state, so
     * writes that bypass setValue are not seen by this instance.
     */
    private var state by mutableStateOf(read())

    /**
     * The default's runtime type picks the getter, so only Boolean, Int and String defaults work.
     * Any other type falls to the String branch and the cast throws.
     */
    @Suppress("UNCHECKED_CAST")
    private fun read(): T = when (default) {
        is Boolean -> prefs.getBoolean(key, default) as T
        is Int -> prefs.getInt(key, default) as T
        else -> prefs.getString(key, default as String) as T
    }

    override fun getValue(thisRef: Any?, property: KProperty<*>): T = state

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        // The state changes first so Compose recomposes at once. edit without commit = true
        // applies the disk write asynchronously.
        state = value
        prefs.edit {
            // Values that are not Boolean, Int or String are silently not written.
            when (value) {
                is Boolean -> putBoolean(key, value)
                is Int -> putInt(key, value)
                is String -> putString(key, value)
            }
        }
    }
}
