package app.dratania.ui

import androidx.compose.ui.graphics.Color

/** Main text colour of the inner screens, on InternalBackground and inside InternalPanel. */
internal val InternalText = Color(0xFFE8EDF2)
