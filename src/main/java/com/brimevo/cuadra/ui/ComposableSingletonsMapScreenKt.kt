package com.brimevo.cuadra.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// Shared composable lambdas used by the map screen.
internal object `ComposableSingletons$MapScreenKt` {

	/**
	 * Renders the msg handed in by AnimatedContent rather than outer state, so outgoing and
	 * incoming messages each keep their own text during the transition.
	 */
	internal val `lambda$1777376429`: @Composable AnimatedContentScope.(String) -> Unit = { msg ->
		Text(
			text = msg,
			color = Palette.text,
			fontSize = 13.sp,
			lineHeight = 17.sp
		)
	}

	/**
	 * Text and color travel together as one target state, so a label never shows with another
	 * label's color.
	 */
	internal val `lambda$266947980`: @Composable AnimatedContentScope.(Pair<String, Color>) -> Unit = { l ->
		Text(
			text = l.first,
			color = l.second,
			fontSize = 13.sp,
			fontWeight = FontWeight.Bold
		)
	}

	/**
	 * Fills whatever box hosts the visibility animation.
	 */
	internal val `lambda$2028995480`: @Composable AnimatedVisibilityScope.() -> Unit = {
		Box(modifier = Modifier.fillMaxSize().background(Color(2315255808L)))
	}

	internal val `lambda$_131088147`: @Composable RowScope.() -> Unit = {
		Text("Sí")
	}

	internal val `lambda$_1965516906`: @Composable RowScope.() -> Unit = {
		Text("No")
	}

	internal val `lambda$_1519979595`: @Composable RowScope.() -> Unit = {
		Text("No me fijé")
	}

	internal val `lambda$_1185786904`: @Composable RowScope.() -> Unit = {
		Text("Cerrar")
	}

	/**
	 * Plain toString, so a negative count shows its minus sign.
	 */
	internal val `lambda$1319918693`: @Composable AnimatedContentScope.(Int) -> Unit = { i ->
		Text(
			text = i.toString(),
			color = Palette.text,
			fontSize = 15.sp,
			fontWeight = FontWeight.Black
		)
	}
}
