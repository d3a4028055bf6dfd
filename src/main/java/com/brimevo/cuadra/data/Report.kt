/*
 * Holds one incident report as an immutable value and converts it to and from org.json objects.
 * toJson writes every field by key and fromJson reads the same keys back. fromRemote reads a
 * server object the same way but always leaves pending false, so pending is only ever set locally.
 * The type is stored by its enum constant name.
 */
package com.brimevo.cuadra.data

import java.util.UUID
import org.json.JSONObject

/**
 * id defaults to a fresh random UUID, so a report built without one gets its own id, while copy
 * keeps the existing id.
 */
data class Report(
    val id: String = UUID.randomUUID().toString(),
    val type: ReportType,
    val lat: Double,
    val lon: Double,
    val createdAt: Long,
    val expiresAt: Long,
    val score: Double,
    val mine: Boolean,
    val corroborations: Int = 0,
    val denials: Int = 0,
    // En cola local sin confirmar en el servidor.
    val pending: Boolean = false,
) {
    // Serializa todos los campos, incluido pending
    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("type", type.name).put("lat", lat).put("lon", lon)
        .put("createdAt", createdAt).put("expiresAt", expiresAt)
        .put("score", score).put("mine", mine)
        .put("corroborations", corroborations).put("denials", denials)
        .put("pending", pending)

    companion object {
        // id, type, coordinates and both timestamps are required, and the getters throw if they
        // are missing. A type name that matches no constant makes valueOf throw. A missing score
        // becomes 1.0, missing flags become false and missing counts become 0.
        fun fromJson(o: JSONObject) = Report(
            id = o.getString("id"),
            type = ReportType.valueOf(o.getString("type")),
            lat = o.getDouble("lat"), lon = o.getDouble("lon"),
            createdAt = o.getLong("createdAt"), expiresAt = o.getLong("expiresAt"),
            score = o.optDouble("score", 1.0),
            mine = o.optBoolean("mine"),
            corroborations = o.optInt("corroborations"),
            denials = o.optInt("denials"),
            pending = o.optBoolean("pending"),
        )

        // Reporte que llega del servidor: nunca queda pendiente
        fun fromRemote(o: JSONObject, myId: String) = Report(
            id = o.getString("id"),
            type = ReportType.valueOf(o.getString("type")),
            lat = o.getDouble("lat"), lon = o.getDouble("lon"),
            createdAt = o.getLong("createdAt"), expiresAt = o.getLong("expiresAt"),
            score = o.optDouble("score", 1.0),
            mine = o.optBoolean("mine"),
            corroborations = o.optInt("corroborations"),
            denials = o.optInt("denials"),
        )
    }
}
