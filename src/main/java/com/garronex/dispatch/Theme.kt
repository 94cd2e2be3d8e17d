package com.garronex.dispatch

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// The package's colours, shared by every screen.
val Bg      = Color(0xFF08080B)
val Card    = Color(0xFF16161E)
val Ember   = Color(0xFFFF6A3D)
val Gold    = Color(0xFFFFB03A)
val Muted   = Color(0xFFA0A0AD)
val TextMain = Color(0xFFF4F4F7)

/** The app's dark Material theme, built from the package's colours. */
@Composable
fun DispatchTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = Ember,
            secondary = Gold,
            background = Bg,
            surface = Card,
            onBackground = TextMain,
            onSurface = TextMain,
            onSurfaceVariant = Muted,
        ),
        content = content,
    )
}
