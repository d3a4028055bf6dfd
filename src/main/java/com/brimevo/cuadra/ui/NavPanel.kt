/*
 * Draws the walking-navigation pieces in Compose: a banner with the next turn and an optional
 * hot-zone chip, a bottom dock with remaining time, a progress bar and action buttons, a black
 * pocket-mode overlay, and two dialogs. The banner, dock and overlay read a nullable
 * Navigation.State plus flags passed in. They keep no navigation data of their own and report
 * every tap back through callback lambdas, so the caller owns all transitions. A null state is
 * covered by placeholder text or zero fallbacks. PocketOverlay is the only piece with a side
 * effect: it dims the Activity window while it stays composed.
 */
package com.brimevo.cuadra.ui

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brimevo.cuadra.data.Navigation
import com.brimevo.cuadra.nav.Cues
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.RowScope

// ═══════════════════════════════════════════════════════════════════════════
// Modo caminata
// ═══════════════════════════════════════════════════════════════════════════

@Composable
fun NavBanner(
  state: Navigation.State?,
  recalculating: Boolean,
  destName: String,
  modifier: Modifier = Modifier,
) {
  // Amber while recalculating, otherwise mint; the same flag also swaps the glyph and the text
  // below, so all three change together.
  val bg = if (recalculating) Palette.amber else Palette.mintDeep
  Column(modifier.fillMaxWidth()) {
    Row(
      Modifier
        .fillMaxWidth()
        .clip(RoundedCornerShape(22.dp))
        .background(bg)
        .padding(horizontal = 16.dp, vertical = 14.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // While recalculating the glyph is fixed; otherwise it comes from Navigation.glyph for the
      // step type, and with no state yet type 1 is used, so a glyph always shows.
      val glyph = if (recalculating) "↻" else Navigation.glyph(state?.type ?: 1)
      // Keyed on the glyph string, so it animates only when the glyph actually changes, not on
      // every distance update. The new glyph fades in rising from half its height below, while the
      // old one fades out moving half its height up.
      AnimatedContent(
        targetState = glyph,
        transitionSpec = { (fadeIn() + slideInVertically { it / 2 }) togetherWith (fadeOut() + slideOutVertically { -it / 2 }) },
        label = "g",
      ) { g ->
        Text(g, fontSize = 40.sp, fontWeight = FontWeight.Black, color = Color(0xFF062825))
      }
      Spacer(Modifier.width(14.dp))
      Column(Modifier.weight(1f)) {
        // Branch order matters: recalculating is tested first, so it wins even when a state is
        // present, and the start-up text shows only when there is neither.
        when {
          recalculating -> {
            Text("Recalculando…", color = Color(0xFF062A1C), fontSize = 20.sp, fontWeight = FontWeight.Black)
            Text(
              "Te saliste de la ruta. Buscando la más segura desde aquí.",
              color = Color(0xCC062A1C), fontSize = 12.sp,
            )
          }
          state != null -> {
            // Above 15 m the distance is shown; at 15 m or less the label switches to "Ahora". For
            // example, 16 gives "En " plus fmtDist(16), while 15 gives "Ahora".
            Text(
              if (state.distToStepM > 15) "En ${Navigation.fmtDist(state.distToStepM)}" else "Ahora",
              color = Color(0xCC062A1C), fontSize = 13.sp, fontWeight = FontWeight.Bold,
            )
            // maxLines = 2 caps long instructions so the banner height stays bounded.
            Text(
              state.instruction, color = Color(0xFF062A1C), fontSize = 17.sp,
              fontWeight = FontWeight.Black, lineHeight = 20.sp, maxLines = 2,
            )
          }
          else -> {
            Text("Iniciando navegación…", color = Color(0xFF062A1C), fontSize = 16.sp, fontWeight = FontWeight.Black)
          }
        }
      }
    }
    // Shown only when a hot-zone distance exists and the route is not being recalculated; turning
    // recalculation on hides the chip even if hotAheadM is still set.
    AnimatedVisibility(
      visible = state?.hotAheadM != null && !recalculating,
      enter = fadeIn() + expandVertically(),
      exit = fadeOut() + shrinkVertically(),
    ) {
      // AnimatedVisibility keeps composing this content during its exit animation, when state or
      // hotAheadM may already be null, so 0 stands in instead of a forced unwrap.
      val dist = state?.hotAheadM ?: 0
      Row(
        Modifier
          .padding(top = 6.dp)
          .clip(CircleShape)
          .background(Color(0xEE2A1418))
          .padding(horizontal = 12.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        Text("⚠", fontSize = 13.sp, color = Palette.coral)
        Spacer(Modifier.width(6.dp))
        Text(
          "Zona alta en ${Navigation.fmtDist(dist)} · guarda el celular",
          fontSize = 12.sp, fontWeight = FontWeight.Bold, color = Palette.text,
        )
      }
    }
  }
}

@Composable
fun NavDock(
  state: Navigation.State?,
  destName: String,
  arrivalTime: String,
  contactCount: Int,
  liveLink: String?,
  onReport: () -> Unit,
  onSos: () -> Unit,
  onEnd: () -> Unit,
  modifier: Modifier = Modifier,
  onPocket: () -> Unit = {},
) {
  // Eases toward each new progress value with a soft spring, so the bar glides between updates
  // instead of jumping; a null state targets 0.
  val progress by animateFloatAsState(
    targetValue = state?.progress ?: 0f,
    animationSpec = spring(stiffness = 80f),
    label = "p",
  )
  Column(
    modifier
      .fillMaxWidth()
      .glass(RoundedCornerShape(26.dp), strong = true)
      .padding(14.dp),
  ) {
    Row(verticalAlignment = Alignment.CenterVertically) {
      Column(Modifier.weight(1f)) {
        Row(verticalAlignment = Alignment.Bottom) {
          // A missing remainingMin shows a dash rather than 0, so an unknown time is not read as
          // arrival.
          Text(
            state?.remainingMin?.toString() ?: "—",
            color = Palette.text, fontSize = 30.sp, fontWeight = FontWeight.Black, lineHeight = 30.sp,
          )
          Text(" min", color = Palette.muted, fontSize = 14.sp, modifier = Modifier.padding(bottom = 4.dp))
          Spacer(Modifier.width(12.dp))
          // With no state the distance falls back to fmtDist(0); arrivalTime is shown exactly as
          // passed in.
          Text(
            "${Navigation.fmtDist(state?.remainingM ?: 0)} · llegas $arrivalTime",
            color = Palette.muted, fontSize = 13.sp, modifier = Modifier.padding(bottom = 5.dp),
          )
        }
        Text(destName, color = Palette.text, fontSize = 12.sp, maxLines = 1)
      }
      // Botón SOS destacado
      val ir = rememberInteraction()
      // indication = null removes the default ripple. The same interaction source goes to
      // pressScale and clickable, so the scale sees this button's presses, and pressScale comes
      // before clip so the whole circle scales.
      Box(
        Modifier
          .size(50.dp)
          .pressScale(ir, 0.90f)
          .clip(CircleShape)
          .background(Palette.coralGradient)
          .clickable(interactionSource = ir, indication = null, onClick = onSos),
        contentAlignment = Alignment.Center,
      ) {
        Text("SOS", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Black)
      }
    }

    Box(
      Modifier
        .padding(top = 10.dp)
        .fillMaxWidth()
        .height(6.dp)
        .clip(CircleShape)
        .background(Palette.rim),
    ) {
      // Width is clamped to 2–100 % of the track. Progress 0 still leaves a visible sliver, and a
      // value above 1, such as 1.2, fills the track without overflowing.
      Box(
        Modifier
          .fillMaxWidth(progress.coerceIn(0.02f, 1f))
          .height(6.dp)
          .clip(CircleShape)
          .background(Palette.mintGradient),
      )
    }

    Row(
      Modifier.padding(top = 10.dp),
      horizontalArrangement = Arrangement.spacedBy(8.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // Singular for exactly one contact, plural otherwise: 1 gives "1 contacto siguiéndote" and 3
      // gives "3 contactos siguiéndote". Zero or fewer shows the settings hint in the muted color.
      Pill(
        if (contactCount > 0) "👀 $contactCount contacto${if (contactCount == 1) "" else "s"} siguiéndote"
        else "Sin contactos · Ajustes",
        if (contactCount > 0) Palette.sky else Palette.muted,
      )
      // The link text itself is never shown, only a badge when a link exists.
      if (liveLink != null) Pill("enlace en vivo ✓", Palette.mint)
    }

    Row(Modifier.padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top) {
      // One source per button keeps each button's press scale independent; a shared source would
      // scale all three on any press.
      val ir = rememberInteraction(); val er = rememberInteraction(); val pr = rememberInteraction()
      // padding comes after clickable, so the padded area is part of the touch target; weight(1f)
      // splits the row into equal thirds.
      Text(
        "＋ Reportar",
        Modifier.weight(1f).pressScale(ir, 0.96f)
          .clip(RoundedCornerShape(14.dp)).background(Color(0x1AFFFFFF))
          .clickable(interactionSource = ir, indication = null, onClick = onReport)
          .padding(vertical = 12.dp),
        color = Palette.text, fontSize = 13.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center,
      )
      Text(
        "🤫 Bolsillo",
        Modifier.weight(1f).pressScale(pr, 0.96f)
          .clip(RoundedCornerShape(14.dp)).background(Palette.sky.copy(alpha = 0.14f))
          .clickable(interactionSource = pr, indication = null, onClick = onPocket)
          .padding(vertical = 12.dp),
        color = Palette.sky,
        fontSize = 13.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center,
      )
      // Calls onEnd directly, with no confirmation step in this panel.
      Text(
        "Terminar",
        Modifier.weight(1f).pressScale(er, 0.96f)
          .clip(RoundedCornerShape(14.dp)).background(Palette.coral.copy(alpha = 0.14f))
          .clickable(interactionSource = er, indication = null, onClick = onEnd)
          .padding(vertical = 12.dp),
        color = Palette.coral, fontSize = 13.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center,
      )
    }
  }
}

// ── Modo bolsillo: pantalla negra ───────────────────────────────────────────
@Composable
fun PocketOverlay(
  state: Navigation.State?,
  withEarbuds: Boolean,
  onExit: () -> Unit,
) {
  val context = LocalContext.current
  // Baja el brillo de la ventana mientras dura el modo
  DisposableEffect(Unit) {
    // The context is cast, not unwrapped: if it is not an Activity itself, window is null and
    // brightness is left alone both here and on dispose.
    val window = (context as? Activity)?.window
    if (window != null) {
      // The attributes are written back through the setter because that is what applies the
      // change; editing the returned LayoutParams alone does not update the window.
      val lp = window.attributes
      // Brightness is a fraction of full on the 0–1 scale, so 0.01 is nearly dark but not off.
      lp.screenBrightness = 0.01f
      window.attributes = lp
    }
    // Runs when the overlay leaves composition. BRIGHTNESS_OVERRIDE_NONE hands control back to the
    // system setting rather than restoring a saved value.
    onDispose {
      if (window != null) {
        val lp = window.attributes
        lp.screenBrightness = android.view.WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
        window.attributes = lp
      }
    }
  }
  // Gesto atrás = terminar el modo bolsillo
  BackHandler(onBack = onExit)

  // The black box fills the screen and carries the double-tap handler; no handler is set for
  // single taps.
  Box(
    Modifier
      .fillMaxSize()
      .background(Color.Black)
      // Doble toque para salir
      .pointerInput(Unit) { detectTapGestures(onDoubleTap = { onExit() }) },
    contentAlignment = Alignment.Center,
  ) {
    Column(Modifier.padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
      Text("🤫", fontSize = 40.sp, modifier = Modifier.alpha(0.6f))
      Text("Modo bolsillo", color = Palette.muted, fontSize = 22.sp,
           fontWeight = FontWeight.Black, modifier = Modifier.padding(top = 8.dp))
      // Only withEarbuds changes this text; both variants describe vibration guidance.
      Text(
        if (withEarbuds)
          "Guarda el celular. Te guiamos con vibraciones y por tus audífonos."
        else
          "Guarda el celular. Te guiamos con vibraciones: 2 cortas a la izquierda, 3 a la derecha.",
        color = Palette.muted, fontSize = 14.sp, textAlign = TextAlign.Center,
        lineHeight = 20.sp, modifier = Modifier.padding(top = 6.dp),
      )
      if (state != null) {
        // With distToStepM 40, this reads the glyph, two spaces, "En " + fmtDist(40) + ": ", then
        // the instruction with every trailing period stripped. At 15 m or less the distance part
        // is left out.
        val next = Navigation.glyph(state.type) + "  " +
          (if (state.distToStepM > 15) "En ${Navigation.fmtDist(state.distToStepM)}: " else "") +
          state.instruction.trimEnd('.')
        Text(next, color = Color(0xFF5A6070), fontSize = 15.sp, textAlign = TextAlign.Center,
             modifier = Modifier.padding(top = 22.dp))
      }
      Text("Toca dos veces para volver", color = Color(0xFF4A505E), fontSize = 12.sp,
           modifier = Modifier.padding(top = 28.dp))
    }
  }
}

// ── Ensayo guiado de pistas (vibración) ─────────────────────────────────────
@Composable
fun CuesDialog(onDone: () -> Unit) {
  val context = LocalContext.current
  // Both dismissing the dialog and the confirm button call onDone, so closing it any way counts as
  // done.
  AlertDialog(
    onDismissRequest = onDone,
    confirmButton = { Button(onClick = onDone, colors = ButtonDefaults.buttonColors(containerColor = Palette.mint)) { Text("Ya las conozco", color = Color(0xFF062825)) } },
    title = { Text("Ensayo de pistas 🤳", color = Palette.text, fontSize = 16.sp, fontWeight = FontWeight.Black) },
    text = {
      Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("Con el celular en el bolsillo te guiamos así. Toca cada una para sentirla.",
             color = Palette.muted, fontSize = 13.sp, lineHeight = 18.sp)
        // One row per Cue constant, in declaration order, so adding a constant adds a row with no
        // change here.
        for (cue in Cues.Cue.values()) {
          // remember inside the loop is tied to position; it stays stable because the set of
          // constants is fixed.
          val cueSrc = rememberInteraction()
          Row(
            Modifier.fillMaxWidth().pressScale(cueSrc, 0.97f)
              .clip(RoundedCornerShape(14.dp)).background(Color(0xFF1A1F2B))
              .clickable(interactionSource = cueSrc, indication = null) { Cues.play(context, cue) }
              .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
          ) {
            Column(Modifier.weight(1f)) {
              Text(cue.title, color = Palette.text, fontSize = 14.sp, fontWeight = FontWeight.Bold)
              Text(cue.pattern, color = Palette.muted, fontSize = 12.sp)
            }
            Text("Probar", color = Palette.sky, fontSize = 12.sp, fontWeight = FontWeight.Bold)
          }
        }
      }
    },
    containerColor = Palette.ink2,
  )
}

// ── Check-in ────────────────────────────────────────────────────────────────
@Composable
fun CheckInDialog(
  seconds: Int,
  reason: String,
  onOk: () -> Unit,
  onHelp: () -> Unit,
) {
  // Tapping outside or pressing back calls onOk, the same as "Estoy bien"; only the text button
  // reaches onHelp.
  AlertDialog(
    onDismissRequest = onOk,
    confirmButton = {
      Button(onClick = onOk, colors = ButtonDefaults.buttonColors(containerColor = Palette.mint)) {
        Text("Estoy bien", color = Color(0xFF062825), fontWeight = FontWeight.Bold)
      }
    },
    dismissButton = { TextButton(onClick = onHelp) { Text("Necesito ayuda", color = Palette.coral) } },
    title = { Text("¿Todo bien?", color = Palette.text, fontWeight = FontWeight.Black) },
    text = {
      Column {
        Text(reason, color = Palette.muted, fontSize = 13.sp)
        Spacer(Modifier.height(10.dp))
        // seconds is only displayed and the dialog holds no timer. Any countdown and the action on
        // timeout live with the caller, which must recompose with new values.
        Text(
          "Si no respondes en $seconds s avisamos a tus contactos con tu ubicación.",
          color = Palette.amber, fontSize = 13.sp, fontWeight = FontWeight.Bold,
        )
      }
    },
    containerColor = Palette.ink2,
  )
}

// Shared composable lambdas used by the navigation panel.
internal object NavPanelSingletons {

	/**
	 * The AnimatedContentScope receiver gives this lambda the shape of an AnimatedContent content
	 * block that takes the target string, like the glyph block in NavBanner.
	 */
	internal val turnGlyph: @Composable AnimatedContentScope.(String) -> Unit = { g ->
		Text(
			text = g,
			color = Color(0xFF062A1C),
			fontSize = 40.sp,
			fontWeight = FontWeight.Black
		)
	}

	/**
	 * The RowScope receiver matches a Button content slot. Because these are vals in an object,
	 * each lambda is created once and shared by every caller.
	 */
	internal val understoodLabel: @Composable RowScope.() -> Unit = {
		Text(
			text = "Entendido",
			color = Color(0xFF062A1C),
			fontWeight = FontWeight.Black
		)
	}

	/**
	 * A plain composable lambda with no receiver, shaped for a dialog title slot. No color is set,
	 * so it takes the surrounding content color.
	 */
	internal val cuesTitle: @Composable () -> Unit = {
		Text(
			text = "Aprende las vibraciones",
			fontWeight = FontWeight.Black
		)
	}

	internal val imOkLabel: @Composable RowScope.() -> Unit = {
		Text(
			text = "Estoy bien",
			color = Color(0xFF062A1C),
			fontWeight = FontWeight.Black
		)
	}

	/**
	 * Uses coral and Bold, unlike the Black weight of the other labels here.
	 */
	internal val needHelpLabel: @Composable RowScope.() -> Unit = {
		Text(
			text = "Necesito ayuda",
			color = Palette.coral,
			fontWeight = FontWeight.Bold
		)
	}

	internal val checkInTitle: @Composable () -> Unit = {
		Text(
			text = "¿Todo bien?",
			fontWeight = FontWeight.Black
		)
	}
}
