package com.brimevo.cuadra.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.brimevo.cuadra.data.Api

import kotlin.collections.getOrNull

/**
 * Bottom sheet for choosing a route. It shows one body at a time: a spinner while loading,
 * otherwise an error with retry, otherwise the plan. When there is no plan, no error and no
 * loading, only the tab row is drawn.
 */
@Composable
fun RouteSheet(
    plan: Api.RoutePlan?,
    loading: Boolean,
    error: String?,
    mode: String,
    selectedIndex: Int,
    onMode: (String) -> Unit,
    onSelect: (Int) -> Unit,
    onClose: () -> Unit,
    onGo: () -> Unit,
    modifier: Modifier = Modifier,
    onRetry: () -> Unit = {},
    contactName: String? = null,
    notify: Boolean = true,
    onNotifyChange: (Boolean) -> Unit = {},
    onAddContact: () -> Unit = {},
) {
    Column(
        modifier
            .fillMaxWidth()
            .glass(RoundedCornerShape(26.dp), true)
            .padding(12.dp)
    ) {
        // Fila superior: pestañas de forma de viaje + cerrar
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Only the mode tabs scroll sideways. The weight keeps the close button pinned at the
            // right edge however many modes there are.
            Row(
                Modifier
                    .weight(1f)
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                ROUTE_MODES.forEach { (value, label) ->
                    val selected = mode == value
                    // A null indication below turns off the ripple. This shared source drives the
                    // press-scale effect instead. The close, retry and go buttons use the same
                    // pattern.
                    val ms = rememberInteraction()
                    Text(
                        label,
                        color = if (selected) Color(0xFF062A1C) else Palette.muted,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier
                            .pressScale(ms, 0.92f)
                            .clip(CircleShape)
                            .background(
                                if (selected) Palette.mint else Color(0x1AFFFFFF),
                            )
                            .clickable(ms, null) { onMode(value) }
                            .padding(horizontal = 11.dp, vertical = 7.dp),
                    )
                }
            }
            Spacer(Modifier.width(8.dp))
            val cs = rememberInteraction()
            // The close control is a plain glyph. The semantics add a button role and a spoken
            // label, since the text itself gives neither.
            Box(
                Modifier
                    .size(36.dp)
                    .pressScale(cs)
                    .clip(CircleShape)
                    .background(Color(0x22FFFFFF))
                    .clickable(cs, null, onClick = onClose)
                    .semantics { role = Role.Button; contentDescription = "Cerrar" },
                contentAlignment = Alignment.Center,
            ) { Text("✕", color = Palette.text, fontSize = 13.sp, fontWeight = FontWeight.Bold) }
        }

        Spacer(Modifier.height(10.dp))

        // Order matters. Loading wins over a stale error, and an error wins over an older plan.
        // This way a retry shows the spinner even if the caller has not yet cleared the error or
        // the plan.
        when {
            loading -> Row(
                Modifier.padding(vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp), color = Palette.mint, strokeWidth = 2.dp,
                )
                Spacer(Modifier.width(10.dp))
                Text(
                    "Calculando rutas y evaluando cada cuadra…",
                    color = Palette.muted, fontSize = 13.sp,
                )
            }

            error != null -> Row(
                Modifier.fillMaxWidth().padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    error, color = Palette.coral, fontSize = 13.sp, lineHeight = 17.sp,
                    modifier = Modifier.weight(1f),
                )
                Spacer(Modifier.width(8.dp))
                val rs = rememberInteraction()
                Text(
                    "Reintentar", color = Color(0xFF062A1C), fontSize = 13.sp,
                    fontWeight = FontWeight.Black,
                    modifier = Modifier
                        .pressScale(rs, 0.94f)
                        .clip(CircleShape)
                        .background(Palette.mint)
                        .clickable(rs, null, onClick = onRetry)
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                )
            }

            plan != null -> {
                // This state lives only inside the plan branch. Moving to loading or error drops
                // it, so an open score dialog closes and starts closed when a plan comes back.
                val showExplain = remember { mutableStateOf(false) }
                // Tarjetas de rutas lado a lado.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Every card gets an equal share of the width, so each extra route makes all
                    // cards narrower. An empty route list draws no cards, yet the rest of the plan
                    // body still renders.
                    plan.routes.forEachIndexed { i, route ->
                        RouteCard(
                            route = route,
                            selected = i == selectedIndex,
                            modifier = Modifier.weight(1f),
                            onClick = {
                                // Tocar la tarjeta ya elegida abre la explicación del puntaje
                                if (i == selectedIndex) showExplain.value = true else onSelect(i)
                            },
                        )
                    }
                }
                // getOrNull lets a negative or stale index pass quietly. For example, index 2
                // after a new plan with two routes shows no explanation row and marks no card
                // selected, but "Ir por esta ruta" still shows and calls onGo.
                plan.routes.getOrNull(selectedIndex)?.let { chosen ->
                    Row(
                        Modifier.fillMaxWidth().padding(top = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The whole route list is passed along with the chosen route, so the
                        // sentence can compare the chosen route with the others.
                        Text(
                            explainRoute(chosen, plan.routes),
                            color = Palette.text,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                            lineHeight = 16.sp,
                            modifier = Modifier.weight(1f),
                        )
                        val es = rememberInteraction()
                        // This opens the same dialog as tapping the selected card again. The
                        // padding enlarges the touch area around the small label.
                        Text(
                            "¿Puntaje?", color = Palette.sky, fontSize = 12.sp,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier
                                .clip(CircleShape)
                                .clickable(es, null) { showExplain.value = true }
                                .padding(horizontal = 8.dp, vertical = 8.dp),
                        )
                    }
                }
                // The dialog text tells users the score is not proven to reduce crime. Keep that
                // caveat if the copy changes.
                if (showExplain.value) {
                    AlertDialog(
                        onDismissRequest = { showExplain.value = false },
                        title = {
                            Text(
                                "De dónde sale el puntaje", color = Palette.text,
                                fontWeight = FontWeight.Black,
                            )
                        },
                        text = {
                            Column(
                                Modifier.verticalScroll(rememberScrollState()),
                                verticalArrangement = Arrangement.spacedBy(9.dp),
                            ) {
                                Spacer(Modifier.height(2.dp))
                                Text(
                                    "Ruta más segura = costo fuerte por evitar cuadras con reportes " +
                                        "(mordidas del Topo, marchas), riesgo alto y pendientes por " +
                                        "revisar en capa base, y penalización en horario de riesgo; " +
                                        "compensado con velocidad real. No está probado que esto " +
                                        "reduzca delitos.",
                                    color = Palette.muted,
                                    fontSize = 11.sp,
                                    fontWeight = FontWeight.SemiBold,
                                    lineHeight = 17.sp,
                                )
                            }
                        },
                        confirmButton = {
                            TextButton(onClick = { showExplain.value = false }) {
                                Text("Entendido", color = Palette.mint, fontWeight = FontWeight.Bold)
                            }
                        },
                        containerColor = Color(0xFF141821),
                    )
                }
                Spacer(Modifier.height(8.dp))

                // Presence: on by default; the switch turns it off.
                if (contactName != null) {
                    // Tapping anywhere on the row flips notify. The Switch handles its own taps
                    // and reports the new value directly, so both paths reach onNotifyChange with
                    // the negated state.
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(14.dp))
                            .background(Color(0x12FFFFFF))
                            .clickable { onNotifyChange(!notify) }
                            .padding(start = 12.dp, end = 6.dp, top = 4.dp, bottom = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text("👀", fontSize = 16.sp)
                        Spacer(Modifier.width(10.dp))
                        Column(Modifier.weight(1f)) {
                            Text(
                                "Avisar a $contactName", color = Palette.text,
                                fontSize = 13.sp, fontWeight = FontWeight.Bold,
                                maxLines = 1,
                            )
                            // This subtitle tracks notify, so the caller must feed the updated
                            // value back or the text and switch will not change.
                            Text(
                                if (notify) "Reciben tu ruta en vivo y te ven llegar"
                                else "Solo les avisamos si algo sale mal",
                                color = Palette.muted, fontSize = 11.sp,
                                maxLines = 1,
                            )
                        }
                        Switch(
                            checked = notify,
                            onCheckedChange = onNotifyChange,
                            colors = SwitchDefaults.colors(
                                checkedThumbColor = Color(0xFF062A1C),
                                checkedTrackColor = Palette.mint,
                                uncheckedThumbColor = Palette.muted,
                                uncheckedTrackColor = Color(0xFF232838),
                                uncheckedBorderColor = Color.Transparent,
                            ),
                        )
                    }
                } else {
                    // With no contact name the toggle is hidden and replaced by a prompt that
                    // leads to onAddContact, so a null contactName makes notify irrelevant here.
                    Text(
                        "Sin contactos de emergencia: nadie te acompaña en vivo. " +
                            "Agrégalos →",
                        color = Palette.amber,
                        fontSize = 12.sp,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(14.dp))
                            .background(Palette.amber.copy(alpha = 0.1f))
                            .clickable(onClick = onAddContact)
                            .padding(12.dp),
                    )
                }

                Spacer(Modifier.height(8.dp))

                val gs = rememberInteraction()
                Row(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = 50.dp)
                        .pressScale(gs, 0.97f)
                        .clip(RoundedCornerShape(14.dp))
                        .background(Palette.mintGradient)
                        .clickable(gs, null, onClick = onGo),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "Ir por esta ruta  →", color = Color(0xFF062A1C), fontSize = 14.sp,
                        fontWeight = FontWeight.Black,
                    )
                }
                // When the plan names no base layer, the credit line falls back to the generic
                // "capa base". It is limited to one line, so long names get cut off.
                val base = plan.baseLayer
                Text(
                    "Seguridad por cuadra: ${base ?: "capa base"} + reportes en vivo · " +
                        "OpenStreetMap · Valhalla",
                    color = Palette.muted, fontSize = 8.sp,
                    maxLines = 1,
                    modifier = Modifier.padding(top = 6.dp),
                )
            }
        }
    }
}
