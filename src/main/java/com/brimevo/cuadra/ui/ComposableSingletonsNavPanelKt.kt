package com.brimevo.cuadra.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// Shared composable lambdas used by the navigation panel.
internal object `ComposableSingletons$NavPanelKt` {

	/**
	 * Same color value as the "Entendido" and "Estoy bien" labels; change all three together.
	 */
	internal val `lambda$558292627`: @Composable AnimatedContentScope.(String) -> Unit = { g ->
		Text(
			text = g,
			color = Color(4278594076L),
			fontSize = 40.sp,
			fontWeight = FontWeight.Black
		)
	}

	internal val `lambda$1855381861`: @Composable RowScope.() -> Unit = {
		Text(
			text = "Entendido",
			color = Color(4278594076L),
			fontWeight = FontWeight.Black
		)
	}

	/**
	 * No color given, so Text falls back to the surrounding style and content color.
	 */
	internal val `lambda$_1707750703`: @Composable () -> Unit = {
		Text(
			text = "Aprende las vibraciones",
			fontWeight = FontWeight.Black
		)
	}

	internal val `lambda$879559364`: @Composable RowScope.() -> Unit = {
		Text(
			text = "Estoy bien",
			color = Color(4278594076L),
			fontWeight = FontWeight.Black
		)
	}

	/**
	 * The only label here with Palette.coral and Bold weight, setting it apart from "Estoy bien".
	 */
	internal val `lambda$_968516011`: @Composable RowScope.() -> Unit = {
		Text(
			text = "Necesito ayuda",
			color = Palette.coral,
			fontWeight = FontWeight.Bold
		)
	}

	internal val `lambda$_1602131920`: @Composable () -> Unit = {
		Text(
			text = "¿Todo bien?",
			fontWeight = FontWeight.Black
		)
	}
}
