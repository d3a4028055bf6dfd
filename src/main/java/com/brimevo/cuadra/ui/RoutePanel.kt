/*
 * Renders a floating destination search bar and a bottom sheet that compares candidate routes by
 * safety score. Callers own all the state: query, suggestions, chosen place, loading flags,
 * errors, travel mode and selected route arrive as parameters, and user choices go back through
 * callbacks such as onQuery, onPick, onSelect and onGo. The public SearchBar shows saved-place
 * chips, then either an input or the chosen place, then a failure card and animated suggestion
 * rows. RouteSheet shows mode tabs, one RouteCard per route, the text from explainRoute and a
 * start button. The score drives colour, ring sweep and wording through the same 70, 50 and 35
 * thresholds, and explainRoute turns high-risk metres into minutes to compare each route with the
 * fastest one.
 */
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
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.TextButton
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import kotlin.collections.getOrNull
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import kotlin.math.roundToInt

/** Route mode choices: router key to label. */
val ROUTE_MODES = listOf(
    "walk" to "🚶 A pie",
    "bike" to "🚲 Bici",
    "moto" to "🛵 Moto",
    "car" to "🚗 Carro",
)

/** Safety score → colour. */
fun safetyColor(s: Int): Color = when {
    // Tiers are checked from the top down, so the first threshold met wins: 82 gets mint, 62 the
    // second colour, 40 the third and 20 the last. safetyWord uses the same cut points, so a
    // card's colour and its word always match.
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
    // Children stack in a fixed order: saved-place chips, the input row, the failure card, then
    // the suggestion list. The chips therefore sit above the field, and both overlays open below
    // it.
    Column(modifier) {
        // Chips de destinos guardados.
        if (place == null && query.isEmpty() && savedPlaces.isNotEmpty()) {
            // The chip row exists only while no destination is chosen, the query is empty and
            // there is at least one saved place. Typing a single character removes it.
            Row(
                Modifier.padding(bottom = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                savedPlaces.forEach { p ->
                    val src = rememberInteraction()
                    // Each chip remembers its own interaction source, which the press-scale effect
                    // and the click share, so only the pressed chip shrinks. indication = null
                    // turns off the default ripple.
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
                .glass(RoundedCornerShape(18.dp), strong = true)
                .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The leading glyph is a pin once a destination is set and a magnifier while
            // searching.
            Text(
                if (place != null) "📍" else "🔍",
                fontSize = 16.sp,
            )
            Spacer(Modifier.width(10.dp))
            // With a chosen place the editable field is not composed at all, so focusRequester and
            // onFocus are not attached until the place is cleared. The name and the optional
            // detail are each held to one line.
            if (place != null) {
                Column(Modifier.weight(1f)) {
                    Text(
                        place.name, color = Palette.text,
                        fontSize = 15.sp, fontWeight = FontWeight.Bold,
                        maxLines = 1,
                    )
                    if (place.detail.isNotBlank())
                        Text(place.detail, color = Palette.muted, fontSize = 11.sp, maxLines = 1)
                }
            } else {
                // Every keystroke goes straight to onQuery, so the field shows only what the
                // caller passes back as query. Focus gains and losses go out through onFocus, and
                // the Search key hands the current list to submitFirstSuggestion.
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
                // While loading, the spinner takes the trailing slot and the clear button is
                // hidden, even when there is text or a chosen place.
                CircularProgressIndicator(
                    Modifier.size(16.dp),
                    color = Palette.mint,
                    strokeWidth = 2.dp,
                )
            } else if (query.isNotEmpty() || place != null) {
                // Shown when there is text or a chosen place. The single onClear callback serves
                // both cases, and the accessibility label set through describePlace tells them
                // apart.
                val clearSrc = rememberInteraction()
                Box(
                    Modifier
                        .size(32.dp)
                        .pressScale(clearSrc)
                        .clip(CircleShape)
                        .background(Palette.rim)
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
            // This card and the suggestion list are never meant to be visible together, because
            // this one needs an empty suggestion list. The exit animation can still compose this
            // content after issue has become null; issueCard then returns early, so no stale text
            // is drawn.
            issueCard(issue, onIssueAction)
        }
        // Lista de sugerencias.
        AnimatedVisibility(
            visible = suggestions.isNotEmpty() && place == null,
            enter = fadeIn() + expandVertically(),
            exit = fadeOut() + shrinkVertically(),
        ) {
            // Visible only with suggestions and no chosen place. Once the caller supplies a place,
            // the list hides even if suggestions remain.
            suggestionList(suggestions, onPick)
        }
    }
}

/** Lista de opciones bajo la barra, con un encabezado opcional. */
@Composable
private fun <T> Suggestions(items: List<T>, label: (T) -> String, onSelect: (T) -> Unit, header: String? = null) {
    // Generic list used by the private SearchBar. The label lambda turns each item into its row
    // text, the optional header is shown upper-cased, and each row calls onSelect with its own
    // item.
    Column(Modifier.padding(top = 6.dp).fillMaxWidth().glass(RoundedCornerShape(18.dp), true)) {
        if (header != null) {
            Text(header.uppercase(), color = Palette.muted, fontSize = 10.sp, fontWeight = FontWeight.Black,
                modifier = Modifier.padding(start = 14.dp, top = 10.dp))
        }
        items.forEach { item ->
            Text(label(item), color = Palette.text, fontSize = 14.sp, maxLines = 1,
                modifier = Modifier.fillMaxWidth().clickable { onSelect(item) }
                    .padding(horizontal = 14.dp, vertical = 11.dp))
        }
    }
}

// Placeholder shown while the query is empty.
@Composable
private fun searchDecoration(query: String, inner: @Composable () -> Unit) {
    // The placeholder sits in the same Box as the field and is drawn first, so the typed text and
    // cursor draw over it. It disappears on the first character.
    Box(Modifier.padding(start = 0.dp)) {
        if (query.isEmpty()) {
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
        // BasicTextField requires the inner text field to be placed exactly once inside its
        // decoration; without this call the typed text and cursor would not render.
        inner()
    }
}

/** Un chip de destino guardado carga la ruta directo. */
private fun pickSettingsPlace(
    onPick: (Api.Place) -> Unit,
    place: Settings.Place,
) {
    // Converts a saved Settings.Place into the Api.Place that onPick expects, keeping its
    // coordinates and using the emoji-prefixed label as the name. Choosing a chip therefore
    // reaches the same callback as choosing a search result.
    onPick(
        Api.Place(
            name = "${place.emoji} ${place.name}".trim(),
            lon = place.lon,
            lat = place.lat,
        )
    )
}

/** Enter: primera sugerencia a un toque. */
private fun submitFirstSuggestion(
    list: List<Api.Place>,
    onPick: (Api.Place) -> Unit,
    scope: KeyboardActionScope,
) {
    // The field's default handling for the Search action runs first, then the first suggestion is
    // picked if there is one. With an empty list, pressing Search picks nothing.
    scope.defaultKeyboardAction(ImeAction.Search)
    list.firstOrNull()?.let(onPick)
}

/** La descripción semántica del botón cambia según el estado (campo o destino). */
private fun SemanticsPropertyReceiver.describePlace(
    place: Api.Place?,
    receiver: SemanticsPropertyReceiver,
) {
    // Called with the semantics block's own receiver, so the label lands on the clear button's
    // node and changes as soon as a destination is chosen or cleared.
    receiver.contentDescription = if (place != null) "Borrar destino" else "Limpiar búsqueda"
}

/** Tarjeta de fallo con acción. */
@Composable
private fun issueCard(issue: SearchIssue?, onAction: () -> Unit) {
    if (issue == null) return
    val src = rememberInteraction()
    // The whole card is one tap target that calls onAction. Its accessibility description includes
    // the failure text, so a screen reader hears both the error and the retry hint.
    Row(
        Modifier.padding(top = 6.dp)
            .fillMaxWidth()
            .pressScale(src, 0.98f)
            .glass(RoundedCornerShape(18.dp), strong = false)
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
            .glass(RoundedCornerShape(18.dp), strong = true),
    ) {
        // Each row remembers a transition state that starts hidden and is immediately targeted
        // visible, so the row fades and slides in once when first composed and stays visible on
        // later recompositions. Because remember is positional inside the loop, an index that
        // already existed keeps its shown state when the list changes, and only added rows
        // animate.
        list.forEachIndexed { i, place ->
            val show = remember { MutableTransitionState(false) }
                .also { it.targetState = true }
            // slideInVertically with it / 3 starts each row a third of its own height below its
            // resting place; a 60 px row slides up from 20 px.
            AnimatedVisibility(
                visibleState = show,
                enter = fadeIn() + slideInVertically { it / 3 },
            ) {
                // The row and its divider stack in a column; the animation's own box would lay them
                // over each other.
                Column {
                    // The press source is remembered per row inside the animated content, so only
                    // the touched row scales.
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
                    // A divider follows every row except the last, so three suggestions get two
                    // dividers.
                    if (i != list.lastIndex) {
                        // fillMaxWidth has already fixed the width, so size(1.dp) only sets the
                        // line's 1 dp height.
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
}

/**
 * A second private search-bar layout with the same name and different parameters. It keeps the
 * text field always on screen, lists recents while the query is empty, and reports choices through
 * onSelect and onSubmit.
 */
@Composable
private fun SearchBar(
    query: String, loading: Boolean, recents: List<Settings.Place>, results: List<Api.Place>,
    destination: Api.Place?, issue: SearchIssue?, onRetry: () -> Unit,
    onQuery: (String) -> Unit, onSubmit: (Api.Place?) -> Unit,
    onSelect: (Api.Place?) -> Unit, onFocusChange: (Boolean) -> Unit, modifier: Modifier,
) {
    val focus = LocalFocusManager.current
    // The segment value is kept as clear and invoked after both the clear tap and the
    // Cancelar/Editar tap.
    val clear = LocalHaptics.current.segment

    fun selectRecent(place: Settings.Place) {
        // Every recent becomes an Api.Place with the same fixed detail text and kind home,
        // whatever it was saved as, before it reaches onSelect.
        onSelect(Api.Place(
            name = place.name, detail = "Lugar de confianza · llegué bien automático",
            lat = place.lat, lon = place.lon, kind = "home",
        ))
    }

    Column(modifier = modifier) {
        // The outline-coloured background, the 1 dp padding and the second ink background together
        // draw a 1 dp ring around the pill. The shadow comes before the clip, so the clip does not
        // cut it off.
        Row(
            modifier = Modifier.fillMaxWidth().height(56.dp).shadow(12.dp, CircleShape, ambientColor = Color.White).clip(CircleShape)
                .background(MaterialTheme.colorScheme.outline.copy(alpha = 0.35f), CircleShape)
                .padding(1.dp).background(Palette.ink2.copy(alpha = 0.72f), CircleShape)
                .padding(horizontal = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // While loading, a spinner replaces the magnifier, which is tinted ink once any text
            // has been entered.
            if (loading) {
                CircularProgressIndicator(Modifier.size(15.dp), strokeWidth = 2.dp, color = Palette.muted)
            } else {
                Icon(Icons.Rounded.Search, "Buscar", Modifier.size(18.dp),
                    tint = if (query.isNotEmpty()) Palette.ink else Palette.muted)
            }

            // The Search key submits the first result and does nothing when results is empty.
            // Typed text is forwarded unchanged through onQuery.
            BasicTextField(
                value = query, onValueChange = { onQuery(it) }, singleLine = true,
                textStyle = MaterialTheme.typography.bodyLarge.copy(color = Palette.ink),
                cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { results.firstOrNull()?.let { onSubmit(it) } }),
                modifier = Modifier.weight(1f)
                    .onFocusChanged { onFocusChange(it.isFocused) },
                decorationBox = { inner ->
                    Box {
                        if (query.isEmpty()) {
                            Text("¿A dónde vas?", color = Palette.muted, fontSize = 15.sp)
                        }
                        inner()
                    }
                },
            )

            // filled clear button with a full-size tap target
            if (query.isNotEmpty()) {
                val clearSrc = rememberInteraction()
                // The clear button empties the query through onQuery with an empty string. The 44
                // dp box keeps a full-size touch target around the 16 dp icon, and
                // mergeDescendants makes the box and icon one accessibility node, labelled by
                // whether a destination is set.
                Box(
                    Modifier.size(44.dp).clip(CircleShape)
                        .pressScale(clearSrc, pressedScale = 0.9f)
                        .background(Color.White.copy(alpha = 0.12f), CircleShape)
                        .clickable(
                            interactionSource = clearSrc, indication = null,
                        ) { onQuery(""); clear() }
                        .semantics(mergeDescendants = true) {
                            contentDescription =
                                if (destination != null) "Quitar destino" else "Borrar búsqueda"
                        },
                    contentAlignment = Alignment.Center,
                ) { Icon(Icons.Rounded.Close, null, Modifier.size(16.dp), tint = Palette.ink) }
            }

            // while entering a destination, show Cancelar; otherwise Editar
            val searching = destination == null
            val cancelSrc = rememberInteraction()
            // The trailing text reads Cancelar while no destination is set and Editar otherwise;
            // both labels run the same action.
            Text(
                if (searching) "Cancelar" else "Editar",
                color = if (searching) Palette.muted else Palette.sky,
                fontSize = 14.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .pressScale(cancelSrc, pressedScale = 0.9f)
                    .clip(CircleShape)
                    .clickable(interactionSource = cancelSrc, indication = null) {
                        // Calls clear(), drops keyboard focus, and then reports false through
                        // onFocusChange directly. The caller sees the focus loss even when the
                        // field was not focused, in which case onFocusChanged has nothing to
                        // report.
                        clear(); focus.clearFocus(); onFocusChange(false)
                    }
                    .padding(horizontal = 10.dp, vertical = 8.dp),
            )
        }

        // explanation of a failed search, with a retry action when possible
        AnimatedVisibility(visible = issue != null) {
            Row(
                modifier = Modifier.padding(top = 6.dp).fillMaxWidth()
                    .glass(RoundedCornerShape(18.dp), true)
                    .padding(start = 14.dp, top = 6.dp, end = 6.dp, bottom = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Retry is offered only when the issue allows it; otherwise the text is muted and
                // no button appears. During the exit animation issue can already be null, so the
                // text falls back to an empty string and canRetry to false.
                val canRetry = issue != null && issue.canRetry
                Text(
                    issue?.text ?: "",
                    Modifier.weight(1f).padding(vertical = 6.dp),
                    color = if (canRetry) Palette.amber else Palette.muted,
                    fontSize = 13.sp, lineHeight = 17.sp,
                )
                if (canRetry) {
                    val retrySrc = rememberInteraction()
                    Text(
                        "Reintentar",
                        Modifier
                            .pressScale(retrySrc, 0.94f)
                            .clip(CircleShape)
                            .clickable(interactionSource = retrySrc, indication = null, onClick = onRetry)
                            .padding(horizontal = 12.dp, vertical = 10.dp),
                        color = Palette.sky, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                    )
                }
            }
        }

        when {
            // Search results take priority over recents. Recents, under the Recientes header,
            // appear only while the query is empty; with text but no results, nothing is listed.
            // Result rows are labelled by name alone.
            results.isNotEmpty() -> Suggestions(results, Api.Place::name, onSelect)
            query.isEmpty() && recents.isNotEmpty() -> Suggestions(
                items = recents, label = { it.name }, onSelect = ::selectRecent,
                header = "Recientes",
            )
        }
    }
}

// Draws the search results list inside an animated panel and maps place kinds to emoji.

@Composable
private fun AnimatedVisibilityScope.SearchBarContent(
    places: List<Api.Place>, onPick: (Api.Place) -> Unit) {
    // Only the first five places are drawn. Each row is a tap target that calls onPick with that
    // place, and the name and detail are each held to one line.
    Column(Modifier.padding(top = 6.dp).fillMaxWidth()
        .glass(RoundedCornerShape(18.dp), strong = true).padding(vertical = 4.dp)) {
        places.take(5).forEach { p ->
            Row(Modifier.fillMaxWidth().clickable { onPick(p) }
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Text(kindEmoji(p.kind), fontSize = 16.sp)
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    Text(p.name, color = Palette.text, fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold, maxLines = 1)
                    if (p.detail.isNotBlank()) Text(p.detail, color = Palette.muted,
                        fontSize = 11.sp, maxLines = 1)
                }
            }
        }
        // The attribution line follows the rows even when places is empty.
        Text("Búsqueda: OpenStreetMap · Photon", color = Palette.muted, fontSize = 9.sp,
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 4.dp))
    }
}

/**
 * Branches are tried in order on case-sensitive substrings of kind, and the first match wins.
 * bus_station gets the stop sign and parking gets the tree, while Park, with a capital letter,
 * matches nothing and gets the pin.
 */
private fun kindEmoji(kind: String): String = when {
    kind.contains("station") || kind.contains("bus") -> "🚏"
    kind.contains("restaurant") || kind.contains("cafe") || kind.contains("bar") -> "🍽️"
    kind.contains("university") || kind.contains("school") -> "🎓"
    kind.contains("hospital") || kind.contains("clinic") -> "🏥"
    kind.contains("mall") || kind.contains("shop") || kind.contains("store") -> "🛍️"
    kind.contains("park") || kind.contains("square") || kind.contains("pedestrian") -> "🌳"
    kind.contains("house") || kind.contains("residential") || kind.contains("street") -> "🏠"
    else -> "📍"
}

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
    // One column holds a header row of mode tabs and a close button, followed by at most one of:
    // the loading row, the error row or the plan content.
    Column(
        modifier
            .fillMaxWidth()
            .glass(RoundedCornerShape(26.dp), true)
            .padding(12.dp)
    ) {
        // Fila superior: pestañas de forma de viaje + cerrar
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The tabs scroll horizontally inside the weighted space, so the four labels cannot
            // squeeze out the 36 dp close button.
            Row(
                Modifier
                    .weight(1f)
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Each tab compares its key, not its label, with mode to decide the highlight, and
                // sends that key through onMode.
                ROUTE_MODES.forEach { (value, label) ->
                    val selected = mode == value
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
            // The close control is exposed to accessibility as a button named Cerrar and calls
            // onClose.
            Box(
                Modifier
                    .size(36.dp)
                    .pressScale(cs)
                    .clip(CircleShape)
                    .background(Palette.rim)
                    .clickable(cs, null, onClick = onClose)
                    .semantics { role = Role.Button; contentDescription = "Cerrar" },
                contentAlignment = Alignment.Center,
            ) { Text("✕", color = Palette.text, fontSize = 13.sp, fontWeight = FontWeight.Bold) }
        }

        Spacer(Modifier.height(10.dp))

        // Loading is checked first, then error, then plan, so a spinner hides both a stale error
        // and a stale plan. With none of the three, the sheet shows only its header.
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

            // An error replaces the plan with the message and a Reintentar button wired to
            // onRetry, whose default does nothing.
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
                // The dialog flag is remembered inside the plan branch, so it resets to closed
                // whenever that branch leaves composition, for example while a new plan loads.
                val showExplain = remember { mutableStateOf(false) }
                // Tarjetas de rutas lado a lado.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Cards share the row width equally. Tapping an unselected card only selects
                    // it; tapping the selected card opens the score explanation.
                    plan.routes.forEachIndexed { i, route ->
                        RouteCard(
                            r = route,
                            on = i == selectedIndex,
                            modifier = Modifier.weight(1f),
                            onClick = {
                                // Tocar la tarjeta ya elegida abre la explicación del puntaje
                                if (i == selectedIndex) showExplain.value = true else onSelect(i)
                            },
                        )
                    }
                }
                // getOrNull skips the explanation row when selectedIndex is outside the route
                // list, for example -1 or an old index after the routes shrink; no card is
                // highlighted then.
                plan.routes.getOrNull(selectedIndex)?.let { chosen ->
                    Row(
                        Modifier.fillMaxWidth().padding(top = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The text comes from explainRoute, which compares the chosen route with
                        // all offered routes.
                        Text(
                            explainRoute(chosen, plan.routes),
                            color = Palette.text,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                            lineHeight = 16.sp,
                            modifier = Modifier.weight(1f),
                        )
                        val es = rememberInteraction()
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
                // The dialog closes through its Entendido button or by tapping outside; both set
                // the flag back to false.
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
                        containerColor = Palette.ink2,
                    )
                }
                Spacer(Modifier.height(8.dp))

                // Presence: on by default; the switch turns it off.
                if (contactName != null) {
                    // Tapping anywhere on the row flips notify through onNotifyChange. The switch
                    // reports its own new value through the same callback, so both paths send the
                    // negation of notify.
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
                    // Without a contact name, an amber prompt takes the switch's place and calls
                    // onAddContact when tapped.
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
                // The start button is at least 50 dp tall, scales slightly when pressed and calls
                // onGo.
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
                // When the plan names no base layer, the attribution falls back to the generic
                // text capa base.
                Text(
                    "Seguridad por cuadra: ${plan.baseLayer ?: "capa base"} + reportes en vivo · " +
                        "OpenStreetMap · Valhalla",
                    color = Palette.muted, fontSize = 8.sp,
                    maxLines = 1,
                    modifier = Modifier.padding(top = 6.dp),
                )
            }
        }
    }
}

// Tapping the already selected tab opens the help dialog instead of reselecting it.
private fun onTabIndexSelected(i: Int, selected: Int, onIdx: (Int) -> Unit, showHelp: MutableState<Boolean>) {
    if (i == selected) showHelp.value = true else onIdx(i)
}

private fun SemanticsPropertyReceiver.closeRoutesSemantics() {
    // Sets the accessibility label Cerrar rutas on whichever node's semantics block calls it.
    contentDescription = "Cerrar rutas"
}

/**
 * Sends the negation of current to onChange, so true sends false.
 */
private fun onToggle(onChange: (Boolean) -> Unit, current: Boolean) = onChange(!current)

@Composable
private fun RouteSheetCloseButton(showHelp: MutableState<Boolean>) {
    // Closes the help dialog by setting showHelp back to false.
    TextButton(onClick = { showHelp.value = false }) {
        Text("Cerrar", color = Palette.accent, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun RouteCard(r: Api.Route, on: Boolean, modifier: Modifier, onClick: () -> Unit) {
    val inter = rememberInteraction()
    // Colour, ring sweep, score number and word all come from r.safety. Selection only changes the
    // tinted background and the label's alpha.
    val col = safetyColor(r.safety)
    // The label's alpha springs between 1 when selected and 0.6 otherwise instead of jumping.
    val alpha by animateFloatAsState(targetValue = if (on) 1f else 0.6f,
        animationSpec = spring(), label = "rc")
    Column(
        modifier
            .pressScale(inter, 0.96f)
            .clip(RoundedCornerShape(16.dp))
            .background(if (on) col.copy(alpha = 0.18f) else Color(0x14FFFFFF))
            .clickable(interactionSource = inter, indication = null, onClick = onClick)
            .padding(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(Modifier.size(46.dp), contentAlignment = Alignment.Center) {
            // The ring is drawn on a canvas that fills the 46 dp box, with the score number
            // centred over it.
            Canvas(Modifier.fillMaxSize()) { drawRouteArc(col, r) }
            Text("${r.safety}", color = Palette.text, fontSize = 14.sp, fontWeight = FontWeight.Black)
        }
        Spacer(Modifier.height(6.dp))
        Text(r.label, color = Palette.text.copy(alpha = alpha), fontSize = 12.sp, fontWeight = FontWeight.Black,
            maxLines = 1)
        Text("${r.minutes} min", color = col, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        Text(safetyWord(r.safety), color = Palette.muted, fontSize = 10.sp, maxLines = 1)
    }
}

// Faint full ring with an arc on top whose sweep follows the route's safety score.
private fun DrawScope.drawRouteArc(color: Color, route: Api.Route) {
    // The radius leaves one stroke width inside the edge. In a 46 dp box with a 4.5 dp stroke it
    // is 23 - 4.5 = 18.5 dp, and since the stroke is centred on that path, its outer edge reaches
    // 20.75 dp and stays inside the canvas.
    val strokePx = 4.5.dp.toPx()
    val radius = size.minDimension / 2f - strokePx
    drawCircle(
        color = Palette.rim,
        radius = radius,
        style = Stroke(width = strokePx)
    )
    // The arc starts at the top (-90°) and runs clockwise within a square of side 2 × radius,
    // offset one stroke width from the corner, which puts its centre where the circle's is. A
    // score of 75 sweeps 270°.
    drawArc(
        color = color,
        startAngle = -90f,
        sweepAngle = 360f * (route.safety / 100f),
        useCenter = false,
        topLeft = Offset(strokePx, strokePx),
        size = Size(radius * 2f, radius * 2f),
        style = Stroke(width = strokePx, cap = StrokeCap.Round)
    )
}

/**
 * Same thresholds as safetyColor: 82 gives tranquila, 62 aceptable, 40 con cuidado and 20
 * riesgosa.
 */
private fun safetyWord(s: Int): String = when {
    s >= 70 -> "tranquila"
    s >= 50 -> "aceptable"
    s >= 35 -> "con cuidado"
    else -> "riesgosa"
}

/**
 * Estimates minutes spent in high-risk zones, assuming even speed along the route: 20 minutes over
 * 5 km with 1500 high-risk metres gives 20 × 1500 / 5000 = 6.0. A length of zero or less returns
 * 0.0 instead of dividing.
 */
private fun hotMinutes(route: Api.Route): Double =
    if (route.km > 0) route.minutes * route.hotMeters / (route.km * 1000) else 0.0

/** Short explanation of a route, compared with the fastest of the routes on offer. */
fun explainRoute(r: Api.Route, routes: List<Api.Route>): String {
    // The fastest route is the one with the fewest minutes, the first such on a tie. With an empty
    // list the route is compared with itself and so counts as the fastest.
    val fastest = routes.minByOrNull { it.minutes } ?: r
    val parts = mutableListOf<String>()
    val hot = hotMinutes(r)

    // A route tied with the fastest also counts as the fastest. When hotMeters is nonzero, its
    // high-risk time is shown as at least 1 min, so 0.3 min reads as 1 min.
    if (r.minutes <= fastest.minutes) {
        parts += if (r.hotMeters == 0) "La más rápida, y sin zonas altas"
                 else "La más rápida · ${maxOf(1, Math.round(hot).toInt())} min por zonas altas"
    } else {
        // Slower routes first state their extra time: 26 against 20 minutes gives +6 min.
        val fHot = hotMinutes(fastest)
        parts += "+${r.minutes - fastest.minutes} min"
        // Either the route escapes high-risk zones entirely or it cuts high-risk time
        // compared with the fastest; otherwise its own high-risk time (at least 1 min) is shown.
        parts += when {
            // With the fastest route at 6.0 high-risk minutes, a route at 0.3 gives evita 6 min de
            // zonas altas. One at 1.2 gives 100 × (1 - 1.2 / 6) = 80 % menos tiempo en zonas
            // altas, and one at 6.0 or more falls through to its own minutes. The 0.5 cut-off
            // treats under half a minute as none.
            hot < 0.5 && fHot >= 0.5 -> "evita ${Math.round(fHot)} min de zonas altas"
            fHot >= 0.5 && hot < fHot ->
                "${(100.0 * (1 - hot / fHot)).roundToInt()} % menos tiempo en zonas altas"
            // Reached only when the first two cases fail, for example when the fastest route
            // itself has under half a minute of high-risk time.
            r.hotMeters == 0 -> "sin zonas altas"
            else -> "${maxOf(1, Math.round(hot).toInt())} min por zonas altas"
        }
    }
    // Live reports nearby are appended in both branches, singular for exactly one report.
    if (r.liveNearby > 0)
        parts += "${r.liveNearby} reporte${if (r.liveNearby == 1) "" else "s"} en vivo cerca"
    // Parts are joined with a middle dot, giving for example +6 min · 80 % menos tiempo en zonas
    // altas · 2 reportes en vivo cerca.
    return parts.joinToString(" · ")
}

// Reads the current value of a float state.
private fun State<Float>.valueToFloat(): Float = value
