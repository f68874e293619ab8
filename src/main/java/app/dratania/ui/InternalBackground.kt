package app.dratania.ui

import androidx.compose.ui.graphics.Color

/** Dark background behind every inner screen; the notes cover keeps the default theme. */
internal val InternalBackground = Color(0xFF0F1419)
