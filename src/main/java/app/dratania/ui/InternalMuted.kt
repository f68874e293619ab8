package app.dratania.ui

import androidx.compose.ui.graphics.Color

/** Secondary text and outlines of the inner screens. */
internal val InternalMuted = Color(0xFF9AA7B4)
