package com.brimevo.cuadra.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.text.KeyboardActionScope
import com.brimevo.cuadra.data.Api
import com.brimevo.cuadra.data.Settings

/** Route mode choices: router key to label. */
val ROUTE_MODES = listOf(
    "walk" to "🚶 A pie",
    "bike" to "🚲 Bici",
    "moto" to "🛵 Moto",
    "car" to "🚗 Carro",
)

/** Safety score → colour. */
fun safetyColor(s: Int): Color = when {
    // Bands are checked from the top down: 70 and up is mint, 50–69 yellow, 35–49 orange, and
    // anything below 35, negatives included, falls to the last colour.
    s >= 70 -> Palette.mint
    s >= 50 -> Color(0xFFFFD54F)
    s >= 35 -> Color(0xFFFF9A5C)
    else -> Color(0xFFFF6B8B)
}

/**
 * Barra de búsqueda flotante: con el campo vacío aparecen chips de
 * destinos guardados (toque = pick, sin tecleo), el input tiene
 * botón limpiar propio, la tecla "Buscar" elige la primera
 * sugerencia, y un fallo muestra una tarjeta con acción.
 */
@Composable
fun SearchBar(
    query: String,
    suggestions: List<Api.Place>,
    loading: Boolean,
    place: Api.Place?,
    onQuery: (String) -> Unit,
    onPick: (Api.Place) -> Unit,
    onClear: () -> Unit,
    onFocus: (Boolean) -> Unit,
    focusRequester: FocusRequester,
    modifier: Modifier = Modifier,
    savedPlaces: List<Settings.Place> = emptyList(),
    issue: SearchIssue? = null,
    onIssueAction: () -> Unit = {},
) {
    Column(modifier) {
        // Chips de destinos guardados.
        if (place == null && query.isEmpty() && savedPlaces.isNotEmpty()) {
            Row(
                Modifier.padding(bottom = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                savedPlaces.forEach { p ->
                    val src = rememberInteraction()
                    Text(
                        "${p.emoji} ${p.name}",
                        Modifier
                            .pressScale(src, 0.94f)
                            .glass(CircleShape)
                            .clickable(
                                interactionSource = src, indication = null,
                            ) { pickSettingsPlace(onPick, p) }
                            .padding(horizontal = 14.dp, vertical = 9.dp),
                        color = Palette.text, fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
        // Caja del input.
        Row(
            Modifier.fillMaxWidth()
                .glass(RoundedCornerShape(18.dp), interactive = true)
                .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                if (place != null) "📍" else "🔍",
                fontSize = 16.sp,
            )
            Spacer(Modifier.width(10.dp))
            if (place != null) {
                // weight(1f) lets the name column take the free width and keeps the trailing
                // button at the right edge. It does the same for the text field in the other
                // branch.
                Column(Modifier.weight(1f)) {
                    Text(
                        place.name, color = Palette.text,
                        fontSize = 15.sp, fontWeight = FontWeight.Bold,
                        maxLines = 1,
                    )
                    // The detail line is skipped when blank, so a place without detail takes one
                    // line.
                    if (place.detail.isNotBlank())
                        Text(place.detail, color = Palette.muted, fontSize = 11.sp, maxLines = 1)
                }
            } else {
                // The text field exists only while no place is picked. The focusRequester and
                // onFocus callbacks have no target after a pick.
                BasicTextField(
                    value = query,
                    onValueChange = onQuery,
                    modifier = Modifier
                        .weight(1f)
                        .focusRequester(focusRequester)
                        .onFocusChanged { onFocus(it.isFocused) },
                    textStyle = TextStyle(
                        color = Palette.text, fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                    ),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(
                        onSearch = { submitFirstSuggestion(suggestions, onPick, this) },
                    ),
                    singleLine = true,
                    cursorBrush = SolidColor(Palette.mint),
                    decorationBox = { inner -> searchDecoration(query, inner) },
                )
            }
            // Spinner mientras carga; si no, botón limpiar dedicado.
            if (loading) {
                // While loading, the spinner takes the clear button's place, so clearing cannot be
                // tapped mid-search.
                CircularProgressIndicator(
                    Modifier.size(16.dp),
                    color = Palette.mint,
                    strokeWidth = 2.dp,
                )
            } else if (query.isNotEmpty() || place != null) {
                // The clear button appears when there is text to clear or a picked place to drop.
                // One onClear serves both cases.
                val clearSrc = rememberInteraction()
                Box(
                    Modifier
                        .size(32.dp)
                        .pressScale(clearSrc)
                        .clip(CircleShape)
                        .background(Color(0x22FFFFFF))
                        .clickable(
                            interactionSource = clearSrc, indication = null,
                            onClick = onClear,
                        )
                        .semantics { describePlace(place, this) },
                    contentAlignment = Alignment.Center,
                ) {
                    Text("✕", color = Palette.text, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
        // Estado de fallo con acción.
        AnimatedVisibility(
            visible = issue != null && suggestions.isEmpty() && place == null && !loading,
            enter = fadeIn() + expandVertically(),
            exit = fadeOut() + shrinkVertically(),
        ) {
            // AnimatedVisibility keeps its content composed during the exit animation, and by then
            // issue may already be null. issueCard's own null check covers that case. The card
            // stays hidden while suggestions exist, a place is picked or a search is loading.
            issueCard(issue, onIssueAction)
        }
        // Lista de sugerencias.
        AnimatedVisibility(
            visible = suggestions.isNotEmpty() && place == null,
            enter = fadeIn() + expandVertically(),
            exit = fadeOut() + shrinkVertically(),
        ) {
            // During the exit animation this can run with an empty list. It then draws only the
            // empty glass column.
            suggestionList(suggestions, onPick)
        }
    }
}

// Placeholder shown while the query is empty.
@Composable
private fun searchDecoration(s: String, inner: @Composable () -> Unit) {
    Box(Modifier.padding(start = 0.dp)) {
        if (s.isEmpty()) {
            Text(
                L.tr(
                    "Escribe tu próxima ruta",
                    "Type your next route",
                ),
                color = Palette.muted,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        // The field is drawn after the placeholder, so the cursor and text sit on top of it.
        inner()
    }
}

/** Un chip de destino guardado carga la ruta directo. */
private fun pickSettingsPlace(
    onPick: (Api.Place) -> Unit,
    place: Settings.Place,
) {
    // The hint must be "lng,lat" with longitude first. For example "-74.08,4.60" gives lng -74.08
    // and lat 4.60. Anything after a second comma is ignored. A hint with no comma or with a
    // non-numeric part throws here, because nothing catches it.
    val (lng, lat) = place.hint.split(",").let {
        it[0].toDouble() to it[1].toDouble()
    }
    onPick(
        Api.Place(
            name = "${place.emoji} ${place.name}".trim(),
            detail = place.hint,
            lng = lng,
            lat = lat,
        )
    )
}

/** Enter: primera sugerencia a un toque. */
private fun submitFirstSuggestion(
    list: List<Api.Place>,
    onPick: (Api.Place) -> Unit,
    scope: KeyboardActionScope,
) {
    // The default Search action runs before the pick. With an empty list it is the only effect,
    // and nothing is picked.
    scope.defaultKeyboardAction(ImeAction.Search)
    list.firstOrNull()?.let(onPick)
}

/** La descripción semántica del botón cambia según el estado (campo o destino). */
private fun SemanticsPropertyReceiver.describePlace(
    place: Api.Place?,
    receiver: SemanticsPropertyReceiver,
) {
    // The spoken label tells the two uses of the clear button apart.
    receiver.contentDescription = if (place != null) "Borrar destino" else "Limpiar búsqueda"
}

/** Tarjeta de fallo con acción. */
@Composable
private fun issueCard(issue: SearchIssue?, onAction: () -> Unit) {
    // This guard is needed because the caller's visibility check does not hold during the exit
    // animation.
    if (issue == null) return
    val src = rememberInteraction()
    Row(
        Modifier.padding(top = 6.dp)
            .fillMaxWidth()
            .pressScale(src, 0.98f)
            .glass(RoundedCornerShape(18.dp), interactive = false)
            .clickable(interactionSource = src, indication = null, onClick = onAction)
            .semantics { contentDescription = L.tr("Búsqueda fallida: ${issue.text}. Toca para reintentar", "Search failed: ${issue.text}. Tap to retry") }
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("📡", fontSize = 18.sp)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(issue.text, color = Palette.text, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Text(
                L.tr("Toca para reintentar", "Tap to retry"),
                color = Palette.mint, fontSize = 11.sp,
            )
        }
    }
}

@Composable
private fun suggestionList(list: List<Api.Place>, onPick: (Api.Place) -> Unit) {
    Column(
        Modifier.padding(top = 6.dp)
            .fillMaxWidth()
            .glass(RoundedCornerShape(18.dp), interactive = true),
    ) {
        // The transition state is remembered by position in the loop and starts hidden with a
        // target of visible, so each row animates in once. When the list grows, only rows at new
        // positions animate. Positions already shown keep their finished state even if their place
        // changes.
        list.forEachIndexed { i, place ->
            val show = remember { MutableTransitionState(false) }
                .also { it.targetState = true }
            AnimatedVisibility(
                visibleState = show,
                enter = fadeIn() + slideInVertically { it / 3 },
            ) {
                val src = rememberInteraction()
                Column(
                    Modifier
                        .pressScale(src, 0.98f)
                        .clickable(interactionSource = src, indication = null) {
                            onPick(place)
                        }
                        .semantics {
                            contentDescription = "Seleccionar destino: ${place.name}, ${place.detail}"
                        }
                        .padding(horizontal = 14.dp, vertical = 11.dp),
                ) {
                    Text(place.name, color = Palette.text, fontSize = 14.sp,
                        fontWeight = FontWeight.Bold)
                    if (place.detail.isNotBlank())
                        Text(place.detail, color = Palette.muted, fontSize = 11.sp,
                            maxLines = 1)
                }
                // Dividers go only between rows, so the last row has none under it.
                if (i != list.lastIndex) {
                    Box(
                        Modifier.padding(horizontal = 14.dp)
                            .fillMaxWidth()
                            .size(1.dp)
                            .background(Palette.rim),
                    )
                }
            }
        }
    }
}
