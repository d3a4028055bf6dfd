/*
 * Builds the bottom sheets that explain the risk map: ZoneSheet explains the color of one tapped
 * zone, LegendSheet explains the scale as a whole, and LegendPill is the small on-map control that
 * triggers the legend. ZoneSheet reads the ZoneInfo it is given and the shared Areas.doc. It picks
 * a RiskScale band from the risk, then stacks Card sections: rate bars against the city average,
 * the neighbourhood's 123-call rank, nearby live reports and a sources footer. Both sheets read
 * Areas.doc and BaseRisk.updatedLabel() during composition and drop the affected text when either
 * is null. The footer link only calls onLegend, so opening LegendSheet is left to the caller.
 */
package com.brimevo.cuadra.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brimevo.cuadra.data.Areas
import com.brimevo.cuadra.data.BaseRisk
import com.brimevo.cuadra.data.HexGrid
import com.brimevo.cuadra.data.RiskScale
import com.brimevo.cuadra.data.Words
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Shared by both sheets so they open with the same top-rounded corners.
 */
private val sheetShape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp)
/**
 * Passed to String.format in formatRate, so 12.34 renders as "12,3".
 */
private val ES = Locale("es", "CO")

// Un decimal con coma decimal, como se escribe en Colombia.
private fun formatRate(x: Double): String = "%.1f".format(ES, x)

/** Hoja que explica por qué la zona tocada tiene su color. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ZoneSheet(
    info: ZoneInfo,
    onDismiss: () -> Unit,
    onLegend: () -> Unit,
) {
    // May be null; then the rate card is skipped and the years are left out of titles and the
    // footer.
    val doc = Areas.doc
    val area = info.area
    // Only a barrio looks up its parent locality; that name is the fallback for the rank card when
    // area.locality is null.
    val localityArea = if (area?.kind == "barrio") Areas.get(area.localityAid) else null
    // skipPartiallyExpanded opens the sheet fully instead of stopping at a half-height state.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        shape = sheetShape,
        containerColor = Color(0xFF10141C),
        dragHandle = { SheetHandle() },
    ) {
        // Scrolling is applied before padding so the padded content scrolls as one block, and
        // navigationBarsPadding keeps the last line above the system bar.
        Column(
            Modifier
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 18.dp)
                .padding(bottom = 20.dp)
                .navigationBarsPadding(),
        ) {
            Text("¿Por qué este color?", color = Palette.muted, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            // With no risk, the sheet shows the no-data message, the live card and a footer with
            // no area, then leaves the Column lambda. None of the band-dependent sections below
            // run.
            if (info.risk == null) {
                // Sin riesgo calculado no se pinta ningún color.
                Text("Aquí todavía no tenemos datos oficiales", color = Palette.text,
                    fontSize = 24.sp, fontWeight = FontWeight.Black,
                    lineHeight = 28.sp, modifier = Modifier.padding(top = 4.dp))
                Text(
                    "El mapa cubre Bogotá y los municipios vecinos con cifras públicas " +
                        "de homicidios. Fuera de esa zona no pintamos nada: un color " +
                        "inventado es peor que ninguno.",
                    color = Palette.muted, fontSize = 14.sp, lineHeight = 20.sp,
                    modifier = Modifier.padding(top = 8.dp),
                )
                LiveCard(info)
                Footer(doc, null, onLegend)
                // Returns only from the Column content; the sheet itself stays open.
                return@Column
            }
            // Computed only after the null check, where info.risk is smart-cast to non-null.
            val band = RiskScale.band(info.risk)
            Row(Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(area?.name ?: "Esta zona", color = Palette.text,
                    fontSize = 26.sp, fontWeight = FontWeight.Black, lineHeight = 30.sp,
                    modifier = Modifier.weight(1f, fill = false))
                Spacer(Modifier.width(10.dp))
                Pill(band.word, band.text)
            }
            // Barrio, localidad o municipio; sin tipo conocido, la pista de la banda.
            val kindLabel = when (area?.kind) {
                "localidad" -> "Localidad de Bogotá"
                "barrio" -> area.locality?.let { "Barrio de $it · Bogotá" } ?: "Barrio de Bogotá"
                "municipio" -> "Municipio vecino de Bogotá"
                else -> band.hint
            }
            Text(kindLabel, color = Palette.muted, fontSize = 13.sp, modifier = Modifier.padding(top = 2.dp))

            // A positive city rate is required because vsCity divides by it and RateBars scales by
            // it. With cityRate 0 the whole card is hidden.
            if (area != null && doc != null && doc.cityRate > 0.0) {
                // Tasa de la zona frente al promedio de la ciudad.
                val label = if (area.kind == "barrio") area.locality ?: area.name else area.name
                Card("Homicidios por año · ${doc.years}") {
                    val city = doc.cityRate
                    RateBars(
                        label = label,
                        value = area.rate,
                        cityRate = city,
                        color = band.color,
                    )
                    Text("por cada 100.000 habitantes", color = Palette.muted, fontSize = 11.sp,
                        modifier = Modifier.padding(top = 2.dp))
                    Text(vsCity(area.rate, city), color = Palette.text, fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(top = 8.dp))
                    // Municipalities get a different note because their color is uniform across
                    // the whole municipality.
                    Text(
                        if (area.kind == "municipio")
                            "Es el delito más grave y el que mejor se registra. En los municipios vecinos el color es el mismo en todo el municipio: no hay datos del 123 por barrio."
                        else
                            "Es el delito más grave y el que mejor se registra, por eso decide el color de cada localidad.",
                        color = Palette.muted, fontSize = 12.sp, lineHeight = 16.sp,
                        modifier = Modifier.padding(top = 4.dp),
                    )
                }
            }

            // Posición del barrio entre los de su localidad por llamadas al 123.
            val rank = area?.rank
            // Only barrios that carry a rank get this card; localities and municipalities skip it.
            if (area?.kind == "barrio" && rank != null) {
                val loc = area.locality ?: localityArea?.name ?: "la localidad"
                // With no textureYears the title would end in " · ". trimEnd strips trailing
                // spaces and dots, so "Dentro de Suba · llamadas al 123 · " becomes "Dentro de
                // Suba · llamadas al 123".
                Card("Dentro de $loc · llamadas al 123 · ${doc?.textureYears ?: ""}".trimEnd(' ', '·')) {
                    Text(rankPhrase(rank, loc), color = Palette.text, fontSize = 14.sp,
                        fontWeight = FontWeight.Bold, lineHeight = 19.sp)
                    // rank is expected in 0..1 and places the marker along the track.
                    RankTrack(rank, Modifier.padding(top = 10.dp))
                    Row(Modifier.fillMaxWidth().padding(top = 4.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                        Text("menos llamadas", color = Palette.muted, fontSize = 10.sp)
                        Text("más llamadas", color = Palette.muted, fontSize = 10.sp)
                    }
                    Text(toneLine(area.factor, loc),
                        color = Palette.muted, fontSize = 12.sp, lineHeight = 16.sp,
                        modifier = Modifier.padding(top = 6.dp))
                }
            }

            // Sin área conocida, una línea sobre qué significa el color.
            if (area == null) {
                // Reached only when a risk exists but no area does, so band.hint is the only
                // explanation available.
                Card("Qué significa") {
                    Text("${band.hint}.", color = Palette.text, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    Text(
                        "El color sale de los homicidios por localidad y el tono, de las llamadas al 123 por barrio.",
                        color = Palette.muted, fontSize = 12.sp, lineHeight = 16.sp,
                        modifier = Modifier.padding(top = 4.dp),
                    )
                }
            }

            // Both the live card and the footer close the sheet, on this path and on the no-data
            // path.
            LiveCard(info)
            Footer(doc, area, onLegend)
        }
    }
}

/**
 * Wraps a section in a rounded, tinted panel under an uppercase mint title. The first padding sits
 * outside the clip and spaces cards apart; the last one sits inside the background.
 */
@Composable
private fun Card(title: String, content: @Composable () -> Unit) {
    Column(
        Modifier
            .padding(top = 14.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(Color(0xFF161B26))
            .padding(14.dp),
    ) {
        Text(title.uppercase(), color = Palette.mint, fontSize = 10.sp,
            fontWeight = FontWeight.Black, modifier = Modifier.padding(bottom = 8.dp))
        content()
    }
}

/**
 * Both bars share one scale so their lengths compare directly. The scale is 12 % above the larger
 * value, so even the longer bar never fills its track.
 */
@Composable
private fun RateBars(label: String, value: Double, cityRate: Double, color: Color) {
    val maxRate = maxOf(value, cityRate)
    // Example: zone 30 and city 15 give a scale of 33.6, so the zone bar fills about 89 % of its
    // track and the city bar about 45 %.
    val scale = maxRate * 1.12
    RateBar(scale, label, value, color, bold = true)
    RateBar(scale, "Bogotá", cityRate, Palette.muted, bold = false)
}

/**
 * One row holds a 104 dp label, a 12 dp bar taking the remaining width and the value in a 40 dp
 * column. The semantics text gives screen readers the full sentence with a comma decimal.
 */
@Composable
private fun RateBar(scale: Double, label: String, value: Double, color: Color, bold: Boolean) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 3.dp).semantics {
            contentDescription = "$label: ${formatRate(value)} homicidios por 100.000 habitantes al año"
        },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = Palette.text, fontSize = 12.sp,
            fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
            maxLines = 1, modifier = Modifier.width(104.dp))
        Box(Modifier.weight(1f).height(12.dp)) {
            Canvas(Modifier.fillMaxWidth().height(12.dp)) {
                // The faint full-width track is drawn first and the filled part on top of it.
                drawRoundRect(Color(0x14FFFFFF), cornerRadius = CornerRadius(6.dp.toPx()))
                drawRoundRect(color, size = androidx.compose.ui.geometry.Size(
                    width = (size.width * (value / scale).toFloat()).coerceAtLeast(6.dp.toPx()),
                    height = size.height,
                ), cornerRadius = CornerRadius(6.dp.toPx()))
            }
        }
        Text(formatRate(value), color = Palette.text, fontSize = 13.sp,
            fontWeight = FontWeight.Black,
            modifier = Modifier.padding(start = 10.dp).width(40.dp))
    }
}

/** Posición del barrio dentro de la localidad sobre la escala de colores del riesgo. */
@Composable
private fun RankTrack(rank: Double, modifier: Modifier = Modifier) {
    Canvas(modifier.fillMaxWidth().height(16.dp)) {
        val mid = size.height / 2
        drawRoundRect(
            Brush.horizontalGradient(
                listOf(RiskScale.color(0.05), RiskScale.color(0.3), RiskScale.color(0.6)),
            ),
            topLeft = Offset(0f, mid - 3.dp.toPx()),
            size = androidx.compose.ui.geometry.Size(size.width, 6.dp.toPx()),
            cornerRadius = CornerRadius(3.dp.toPx()),
            alpha = 0.55f,
        )
        // The marker x is width × rank, clamped by the 7 dp radius so the circle stays inside the
        // canvas. Rank 0 sits at 7 dp and rank 1 at width − 7 dp.
        val cx = (size.width * rank.toFloat()).coerceIn(7.dp.toPx(), size.width - 7.dp.toPx())
        drawCircle(Color.White, radius = 7.dp.toPx(), center = Offset(cx, mid))
        // The inner dot uses the sheet's container color, which turns the white circle into a
        // ring.
        drawCircle(Color(0xFF10141C), radius = 3.dp.toPx(), center = Offset(cx, mid))
    }
}

/**
 * Lists up to three reports from info.live, nearest to the tapped point first, each with emoji,
 * label, age and rounded metres. The rest are summarized as a count.
 */
@Composable
private fun LiveCard(info: ZoneInfo) {
    // Taken once so every row's age is measured against the same instant.
    val now = System.currentTimeMillis()
    Card("En vivo, a menos de 500 m") {
        if (info.live.isEmpty()) {
            Text("Nada reportado por la comunidad en las últimas horas.",
                color = Palette.text, fontSize = 13.sp)
        }
        // Only orders and trims the list; distance is computed again for display.
        info.live.sortedBy { HexGrid.distanceM(info.lat, info.lon, it.lat, it.lon) }
            .take(3).forEach { r ->
                val d = HexGrid.distanceM(info.lat, info.lon, r.lat, r.lon).roundToInt()
                Row(Modifier.padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(r.type.emoji, fontSize = 16.sp)
                    Spacer(Modifier.width(8.dp))
                    Text("${r.type.label} · ${Words.ago(r.createdAt, now)} · $d m",
                        color = Palette.text, fontSize = 13.sp, maxLines = 1)
                }
            }
        // Example: 5 reports show 3 rows followed by "y 2 más".
        if (info.live.size > 3) {
            Text("y ${info.live.size - 3} más", color = Palette.muted, fontSize = 12.sp)
        }
    }
}

@Composable
private fun Footer(doc: Areas.Doc?, area: Areas.Area?, onLegend: () -> Unit) {
    // May be null; then the update sentence is left out.
    val updated = BaseRisk.updatedLabel()
    // Cada cifra con su fuente y, si se conocen, sus años.
    val sources = buildString {
        append("Fuentes: homicidios SIEDCO")
        doc?.years?.takeIf { it.isNotBlank() }?.let { append(" $it") }
        append(" y llamadas al 123")
        doc?.textureYears?.takeIf { it.isNotBlank() }?.let { append(" $it") }
        append(" (Secretaría de Seguridad de Bogotá); población SDP con proyecciones DANE")
        if (area?.kind == "municipio") append("; municipios vecinos: Policía Nacional y DANE")
        append(".")
        if (updated != null) append(" Mapa actualizado el $updated.")
    }
    Text(sources, color = Palette.muted, fontSize = 11.sp, lineHeight = 15.sp,
        modifier = Modifier.padding(top = 14.dp))
    Text("Es una guía, no una garantía: mira a tu alrededor y confía en tu instinto.",
        color = Palette.text, fontSize = 12.sp, fontWeight = FontWeight.Bold,
        lineHeight = 16.sp, modifier = Modifier.padding(top = 8.dp))
    // Passed with a null indication, so the link shows no ripple. The padding after clickable
    // enlarges the tap area to include the vertical space.
    val src = rememberInteraction()
    Text("Cómo leer el mapa  →", color = Palette.sky, fontSize = 13.sp,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(top = 6.dp).clip(CircleShape)
            .clickable(src, null, onClick = onLegend).padding(vertical = 10.dp))
}

/** Tasa de la zona comparada con el promedio de la ciudad. */
private fun vsCity(rate: Double, city: Double): String {
    // r is the zone-to-city ratio, and callers guarantee city > 0. Examples: 10 vs 20 gives 0.5,
    // "50 % por debajo"; 23 vs 20 gives 1.15, "Cerca"; 30 vs 20 gives "50 % por encima"; 40 vs 20
    // gives "2,0 veces".
    val r = rate / city
    return when {
        r < 0.85 -> "${((1 - r) * 100).roundToInt()} % por debajo del promedio de Bogotá"
        r <= 1.15 -> "Cerca del promedio de Bogotá"
        r < 1.75 -> "${((r - 1) * 100).roundToInt()} % por encima del promedio de Bogotá"
        else -> "${formatRate(r)} veces el promedio de Bogotá"
    }
}

/** rank: 0 = el barrio menos llamado de la localidad · 1 = el más llamado. */
private fun rankPhrase(rank: Double, loc: String): String = when {
    // Five buckets, each 0.2 wide, whose boundaries 0.6 and 0.8 fall in the lower bucket. So 0.6
    // reads as "la mitad" and 0.61 as more calls than most.
    rank < 0.2 -> "Entre el 20 % de barrios de $loc con menos llamadas al 123."
    rank < 0.4 -> "Menos llamadas al 123 que la mayoría de barrios de $loc."
    rank <= 0.6 -> "En la mitad de $loc por llamadas al 123."
    rank <= 0.8 -> "Más llamadas al 123 que la mayoría de barrios de $loc."
    else -> "Entre el 20 % de barrios de $loc con más llamadas al 123."
}

/** factor: tono dentro de la localidad comparado con el promedio de la localidad. */
private fun toneLine(factor: Double?, loc: String): String = when {
    // null means no tone factor is known. Values from 0.97 through 1.03 count as the locality
    // average; for example, 1.05 reads as slightly more.
    factor == null ->
        "Las llamadas al 123 ajustan el tono dentro de la localidad, nunca el color de fondo."
    factor < 0.97 -> "Por eso este barrio marca un poco menos que el promedio de $loc. " +
        "Las llamadas al 123 solo ajustan el tono, nunca el color de fondo."
    factor > 1.03 -> "Por eso este barrio marca un poco más que el promedio de $loc. " +
        "Las llamadas al 123 solo ajustan el tono, nunca el color de fondo."
    else -> "Por eso este barrio marca casi lo mismo que el promedio de $loc."
}

/** Píldora de leyenda que vive sobre el mapa. */
@Composable
fun LegendPill(onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Passed with a null indication to clickable, so the pill shows no ripple from it; screen
    // readers read the semantics description.
    val src = rememberInteraction()
    Row(
        modifier.pressScale(src, 0.94f)
            .glass(CircleShape, true)
            .clickable(src, null, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 11.dp)
            .semantics { contentDescription = "Cómo leer el mapa: de riesgo bajo a muy alto" },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("Bajo", color = Palette.muted, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.width(6.dp))
        // One small swatch per RiskScale band, in list order, between the "Bajo" and "Alto"
        // labels.
        for (a in RiskScale.BANDS) {
            Box(Modifier.padding(horizontal = 1.5.dp).size(width = 12.dp, height = 10.dp)
                .clip(RoundedCornerShape(3.dp)).background(a.color))
        }
        Spacer(Modifier.width(6.dp))
        Text("Alto", color = Palette.muted, fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LegendSheet(onDismiss: () -> Unit) {
    // Reads the same document and update label as ZoneSheet. Each missing piece below becomes an
    // empty suffix rather than an error.
    val doc = Areas.doc
    val updated = BaseRisk.updatedLabel()
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        shape = sheetShape,
        containerColor = Color(0xFF10141C),
        dragHandle = { SheetHandle() },
    ) {
        Column(
            Modifier.verticalScroll(rememberScrollState())
                .padding(horizontal = 18.dp).padding(bottom = 20.dp).navigationBarsPadding(),
        ) {
            Text("Cómo leer el mapa", color = Palette.text, fontSize = 26.sp, fontWeight = FontWeight.Black)
            Text("Cada hexágono mide unos 200 m.", color = Palette.muted, fontSize = 13.sp,
                modifier = Modifier.padding(top = 2.dp, bottom = 8.dp))
            for (a in RiskScale.BANDS) {
                Row(Modifier.padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Swatches are drawn at 85 % alpha; the band word uses the band's own text
                    // color.
                    Box(Modifier.size(28.dp).clip(RoundedCornerShape(8.dp)).background(a.color.copy(alpha = 0.85f)))
                    Spacer(Modifier.width(12.dp))
                    Column {
                        Text(a.word, color = a.text, fontSize = 15.sp, fontWeight = FontWeight.Black)
                        Text(a.hint, color = Palette.muted, fontSize = 12.sp)
                    }
                }
            }

            Card("Qué hay detrás") {
                // Los años y el promedio de la ciudad salen del documento de áreas.
                val n = doc?.years?.let { " ($it)" } ?: ""
                // Shown only when positive, with a comma decimal, so 12.34 becomes " (12,3)".
                val city = doc?.cityRate?.takeIf { it > 0.0 }?.let { " (${formatRate(it)})" } ?: ""
                Bullet("El color: homicidios por localidad$n por cada 100.000 habitantes. Es el delito más grave y el que mejor se registra. El promedio de Bogotá$city queda en amarillo.")
                val t = doc?.textureYears?.let { " ($it)" } ?: ""
                Bullet("El tono: llamadas al 123 por barrio$t. Dentro de una localidad, los barrios con más llamadas marcan un poco más. Nunca cambian el color de fondo.")
                Bullet("Los puntos: reportes en vivo de la comunidad. Caducan solos.")
            }

            Card("Lo que todavía no muestra") {
                Text(
                    "Agresiones y hurtos no forman parte del dato oficial que usamos: " +
                        "en los municipios vecinos la fuente pública ni siquiera por " +
                        "pregunta los separa, y por eso este mapa no los dibuja. " +
                        "Muéstranos de dónde sale una capa nueva y la encendemos.",
                    color = Palette.text, fontSize = 13.sp, lineHeight = 18.sp,
                )
            }

            // Joins whichever parts exist with " · ". With neither, it falls back to a generic
            // source line; with only years "2023" it reads "datos oficiales 2023."
            val stamp = listOfNotNull(
                updated?.let { "Mapa actualizado el $it" },
                doc?.years?.let { "datos oficiales $it" },
            ).joinToString(" · ").ifEmpty { "Datos oficiales de la Secretaría de Seguridad de Bogotá" }
            Text("$stamp.",
                color = Palette.muted, fontSize = 12.sp, modifier = Modifier.padding(top = 14.dp))
            Text("Toca cualquier hexágono para ver por qué tiene ese color.",
                color = Palette.text, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(top = 6.dp))
            Text("Es una guía, no una garantía.", color = Palette.muted, fontSize = 12.sp,
                modifier = Modifier.padding(top = 4.dp))
        }
    }
}

@Composable
private fun Bullet(text: String) {
    // Top alignment keeps the bullet on the first line when the text wraps; the 14 dp column lines
    // up every bullet's text.
    Row(Modifier.padding(vertical = 3.dp), verticalAlignment = Alignment.Top) {
        Text("•", color = Palette.mint, fontSize = 13.sp,
            modifier = Modifier.width(14.dp))
        Text(text, color = Palette.text, fontSize = 13.sp, lineHeight = 18.sp)
    }
}
