package com.brimevo.cuadra.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * None of these lambdas captures anything, so one stored instance per field serves every
 * composition instead of a new lambda each recomposition.
 */
internal object ComposableSingletonsProfileScreenKt {
    @JvmField
    val lambda400621023: @Composable (RowScope.() -> Unit) = {
        Text("Quitar", color = Palette.coral, fontSize = 12.sp)
    }

    @JvmField
    val lambda1922046138: @Composable (RowScope.() -> Unit) = {
        Text("Quitar", color = Palette.coral, fontSize = 12.sp)
    }

    @JvmField
    val lambda1014429604: @Composable (RowScope.() -> Unit) = {
        Text("Guardar aquí")
    }

    @JvmField
    val lambda501611437: @Composable (RowScope.() -> Unit) = {
        Text("Cancelar")
    }

    @JvmField
    val lambda464624297: @Composable (() -> Unit) = {
        Text("Nombre")
    }

    internal val lambda1359969027: @Composable (() -> Unit) = {
    }

    @JvmField
    val lambda1751271004: @Composable (() -> Unit) = {
        Text("Tu nombre (va en el correo a tus contactos)")
    }

    @JvmField
    val lambda902347867: @Composable (RowScope.() -> Unit) = {
        Text("Empezar")
    }

    @JvmField
    val lambda2007198230: @Composable (RowScope.() -> Unit) = {
        Text("Cancelar")
    }

    @JvmField
    val lambda1303316591: @Composable (() -> Unit) = {
        Text("🧪 Simulacro de SOS", fontWeight = FontWeight.Black)
    }

    /**
     * An empty body leaves the slot it fills with no content.
     */
    @JvmField
    val lambda724251270: @Composable (() -> Unit) = {
    }

    @JvmField
    val lambda1286479328: @Composable (() -> Unit) = {
    }

    @JvmField
    val lambda694682751: @Composable (() -> Unit) = {
    }

    @JvmField
    val lambda1411457350: @Composable (RowScope.() -> Unit) = {
        Text("Borrar", color = Color.White, fontWeight = FontWeight.Bold)
    }

    @JvmField
    val lambda26036151: @Composable (RowScope.() -> Unit) = {
        Text("Cancelar")
    }

    @JvmField
    val lambda1010488626: @Composable (() -> Unit) = {
        Text("¿Borrar todo?", fontWeight = FontWeight.Black)
    }

    /**
     * This text lists what the delete removes and says it cannot be undone; keep it in step with
     * that action.
     */
    @JvmField
    val lambda61998897: @Composable (() -> Unit) = {
        Text("Se eliminan tus reportes, nivel, insignias, contactos y verificación de este dispositivo. No se puede deshacer.", color = Palette.muted)
    }

    @JvmField
    val lambda569704729: @Composable (RowScope.() -> Unit) = {
        Text("Guardar")
    }

    @JvmField
    val lambda1955125928: @Composable (RowScope.() -> Unit) = {
        Text("Cancelar")
    }

    @JvmField
    val lambda970673453: @Composable (() -> Unit) = {
        Text("Contacto de emergencia", fontWeight = FontWeight.Black)
    }

    @JvmField
    val lambda83435074: @Composable (() -> Unit) = {
        Text("Nombre (ej. Mamá)")
    }

    @JvmField
    val lambda1900536139: @Composable (() -> Unit) = {
        Text("Correo")
    }

    @JvmField
    val lambda129921063: @Composable (() -> Unit) = {
        Text("Tu nombre (así sabrán quién les escribe)")
    }
}
