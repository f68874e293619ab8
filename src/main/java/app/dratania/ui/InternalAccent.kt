package app.dratania.ui

import androidx.compose.ui.graphics.Color

/** Accent of the inner screens: main buttons, focused fields, status lines. */
internal val InternalAccent = Color(0xFF6CC3FF)
