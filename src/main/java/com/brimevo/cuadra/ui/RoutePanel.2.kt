package com.brimevo.cuadra.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brimevo.cuadra.data.Api
import com.brimevo.cuadra.data.Settings

@Composable
private fun SearchBar(
    query: String, loading: Boolean, recents: List<Settings.Place>, results: List<Api.Place>,
    destination: Api.Place?, issue: SearchIssue?, onRetry: () -> Unit,
    onQuery: (String) -> Unit, onSubmit: (Api.Place?) -> Unit,
    onSelect: (Api.Place?) -> Unit, onFocusChange: (Boolean) -> Unit, modifier: Modifier,
) {
    val focus = LocalFocusManager.current
    // This haptic is played by both the clear button and the Cancelar/Editar tap.
    val clear = LocalHaptics.current.segment

    // Recents store only a name and coordinates, so they are wrapped as an Api.Place with a fixed
    // address and the "home" icon before being passed to onSelect.
    fun selectRecent(place: Settings.Place) {
        onSelect(Api.Place(
            name = place.name, addr = "Lugar de confianza · llegué bien automático",
            lat = place.lat, lon = place.lon, icon = "home",
        ))
    }

    Column(modifier = modifier) {
        Row(
            modifier = Modifier.fillMaxWidth().height(56.dp).shadow(12.dp, CircleShape, ambientColor = Color.White).clip(CircleShape)
                .background(MaterialTheme.colorScheme.outline.copy(alpha = 0.35f), CircleShape)
                .padding(1.dp).background(Palette.ink2.copy(alpha = 0.72f), CircleShape)
                .padding(horizontal = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // While loading, the spinner takes the search icon's place, so the row keeps the same
            // number of children.
            if (loading) {
                CircularProgressIndicator(Modifier.size(15.dp), strokeWidth = 2.dp, color = Palette.muted)
            } else {
                Icon(Icons.Rounded.Search, "Buscar", Modifier.size(18.dp),
                    tint = if (query.isNotEmpty()) Palette.ink else Palette.muted)
            }

            // The keyboard's search action submits only the first result. When results is empty,
            // pressing it does nothing.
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
                        // The placeholder sits in the same Box as the field and is drawn first, so
                        // the inner text field stays on top and keeps receiving input.
                        if (query.isEmpty()) {
                            Text("¿A dónde vas?", color = Palette.muted, fontSize = 15.sp)
                        }
                        inner()
                    }
                },
            )

            // filled clear button with a full-size tap target
            if (query.isNotEmpty()) {
                // The same interaction source drives pressScale and clickable. The press shrinks
                // the button, and with indication = null there is no ripple.
                val clearSrc = rememberInteraction()
                Box(
                    Modifier.size(44.dp).clip(CircleShape)
                        .pressScale(clearSrc, pressedScale = 0.9f)
                        .background(Color.White.copy(alpha = 0.12f), CircleShape)
                        .clickable(
                            interactionSource = clearSrc, indication = null,
                        ) { onQuery(""); clear() }
                        .semantics(mergeDescendants = true) {
                            // Both labels describe the same action, clearing the query. Only the
                            // spoken wording depends on whether a destination is set.
                            contentDescription =
                                if (destination != null) "Quitar destino" else "Borrar búsqueda"
                        },
                    contentAlignment = Alignment.Center,
                ) { Icon(Icons.Rounded.Close, null, Modifier.size(16.dp), tint = Palette.ink) }
            }

            // while entering a destination, show Cancelar; otherwise Editar
            val searching = destination == null
            // The interaction source is remembered for the whole composition, because this text is
            // always present and its label is the only thing that changes.
            val cancelSrc = rememberInteraction()
            Text(
                if (searching) "Cancelar" else "Editar",
                color = if (searching) Palette.muted else Palette.sky,
                fontSize = 14.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .pressScale(cancelSrc, pressedScale = 0.9f)
                    .clip(CircleShape)
                    .clickable(interactionSource = cancelSrc, indication = null) {
                        // This tap leaves the query as it is. It plays the haptic, drops focus and
                        // reports false to onFocusChange directly, even if the field had no focus.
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
                // AnimatedVisibility keeps drawing this row while it fades out, after issue has
                // already become null. The null checks let it show empty text with no retry action
                // during that exit.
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
            // Search results take priority over recents. Recents appear only when the query is
            // empty and there are no results, otherwise no list is shown.
            results.isNotEmpty() -> Suggestions(results, Api.Place::name, onSelect)
            query.isEmpty() && recents.isNotEmpty() -> Suggestions(
                items = recents, label = { it.name }, onSelect = ::selectRecent,
                header = "Recientes",
            )
        }
    }
}
