/*
 * Keeps a user's rewards (XP, badges, daily streak and per-action counters) in a private
 * SharedPreferences store. The event methods update counters, choose candidate badge ids and an XP
 * amount, then hand both to grant, which adds the XP, stores only badges not yet earned and
 * detects a level-up. Level, next level and progress are recomputed from the stored XP on every
 * read. revert undoes a report using the Reward that onReport returned.
 */
package com.brimevo.cuadra.data

import android.content.Context
import android.content.SharedPreferences

import java.time.LocalDate

/** Sistema de recompensas: niveles, insignias y rachas, guardado en local. */
class Gamification(context: Context) {

    data class Level(val index: Int, val name: String, val emoji: String, val minXp: Int)
    data class Badge(val id: String, val name: String, val emoji: String, val hint: String)

    /**
     * leveledUp is non-null only when the call moved XP into a higher level; newBadges holds only
     * badges first earned by that call.
     */
    data class Reward(val xp: Int, val newBadges: List<Badge>, val leveledUp: Level?)

    private val prefs: SharedPreferences =
        context.getSharedPreferences("cuadra_game", Context.MODE_PRIVATE)

    /**
     * Must stay sorted by ascending minXp with index equal to list position, because level takes
     * the last match and nextLevel looks up index + 1; the 0 threshold gives level a match for any
     * non-negative XP.
     */
    val levels: List<Level> = listOf(
        Level(0, "Novato", "🌱", 0),
        Level(1, "Vecino", "🏘️", 80),
        Level(2, "Guardián", "🛡️", 250),
        Level(3, "Centinela", "🗼", 600),
        Level(4, "Leyenda", "⚡", 1300),
    )

    val badges: List<Badge> = listOf(
        Badge("first", "Primer reporte", "📍", "Reporta algo por primera vez"),
        Badge("eyes", "Ojo de halcón", "🦅", "Confirma 5 reportes de otros"),
        Badge("home", "Llegué bien ×7", "🏠", "Cierra 7 trayectos seguros"),
        Badge("night", "Búho", "🦉", "Reporta después de las 10 pm"),
        Badge("streak", "Racha de 7", "🔥", "Abre la app 7 días seguidos"),
        Badge("gps", "Pies en la calle", "👟", "10 reportes con GPS verificado"),
    )

    var xp: Int
        get() = prefs.getInt("xp", 0)
        private set(v) = prefs.edit().putInt("xp", v).apply()

    val level: Level get() = levels.last { xp >= it.minXp }
    val nextLevel: Level? get() = levels.getOrNull(level.index + 1)
    val progress: Float
        get() {
            val next = nextLevel ?: return 1f
            // Example: 130 XP is level Vecino (80), next 250, so (130 − 80) / 170 ≈ 0.29; at the
            // top level this returns 1.
            return ((xp - level.minXp).toFloat() / (next.minXp - level.minXp)).coerceIn(0f, 1f)
        }

    fun earned(id: String) = prefs.getBoolean("badge_$id", false)

    val streak: Int get() = prefs.getInt("streak", 0)
    fun counter(k: String) = prefs.getInt("c_$k", 0)
    private fun bump(k: String) = prefs.edit().putInt("c_$k", counter(k) + 1).apply()

    /** Devuelve recompensa si se otorgó (una vez al día). */
    fun dailyCheckIn(): Reward? {
        val today = LocalDate.now().toString()
        val last = prefs.getString("lastDay", null)
        if (last == today) return null
        val yesterday = LocalDate.now().minusDays(1).toString()
        // Continues the streak only if the last check-in was yesterday; a gap or a first run
        // (null) restarts it at 1.
        val newStreak = if (last == yesterday) streak + 1 else 1
        prefs.edit().putString("lastDay", today).putInt("streak", newStreak).apply()
        // Example: streak 3 gives 5 + 6 = 11; from day 7 on the bonus stays at 19.
        val bonus = 5 + minOf(newStreak, 7) * 2
        val badge = if (newStreak >= 7) listOf("streak") else emptyList()
        return grant(bonus, badge)
    }

    /** El usuario reportó algo. */
    fun onReport(type: ReportType, hadGps: Boolean, hour: Int): Reward {
        bump("reports"); if (hadGps) bump("gps"); if (type == ReportType.LLEGUE) bump("home")
        // "first" is offered on every report, and grant drops it once it is earned; "night" covers
        // hours 22 through 3.
        val ids = mutableListOf("first")
        if (hour >= 22 || hour < 4) ids += "night"
        if (counter("gps") >= 10) ids += "gps"
        if (counter("home") >= 7) ids += "home"
        // Example: POLICIA with GPS gives 8 + 5 = 13.
        val xpGain = when (type) {
            ReportType.LLEGUE -> 6
            ReportType.POLICIA -> 8
            else -> 15
        } + if (hadGps) 5 else 0
        return grant(xpGain, ids)
    }

    /** Revierte la recompensa de un reporte que se borró, incluidas sus insignias nuevas. */
    fun revert(r: Reward, type: ReportType, hadGps: Boolean) {
        // Resta uno al contador sin bajar de cero.
        fun drop(k: String) = prefs.edit().putInt("c_$k", (counter(k) - 1).coerceAtLeast(0)).apply()
        // Counters and XP stop at zero, and only the badges this report unlocked are removed.
        xp = (xp - r.xp).coerceAtLeast(0)
        drop("reports")
        if (hadGps) drop("gps")
        if (type == ReportType.LLEGUE) drop("home")
        r.newBadges.forEach { prefs.edit().remove("badge_${it.id}").apply() }
    }

    /** Confirmó/votó un reporte de otra persona. */
    fun onVote(): Reward {
        bump("votes")
        val ids = if (counter("votes") >= 5) listOf("eyes") else emptyList()
        return grant(10, ids)
    }

    private fun grant(xpGain: Int, candidateBadges: List<String>): Reward {
        val before = level
        xp += xpGain
        // Ids that are missing from badges are dropped by mapNotNull.
        val newBadges = candidateBadges.filterNot { earned(it) }
            .mapNotNull { id -> badges.find { it.id == id } }
        newBadges.forEach { prefs.edit().putBoolean("badge_${it.id}", true).apply() }
        val lvl = level.takeIf { it.index > before.index }
        return Reward(xpGain, newBadges, lvl)
    }

    /**
     * Clears every key, including the streak and the last check-in day.
     */
    fun wipe() = prefs.edit().clear().apply()
}
