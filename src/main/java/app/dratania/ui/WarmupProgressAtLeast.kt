package app.dratania.ui

/**
 * The warm-up percent, raised to [minimum] but never lowered.
 */
internal fun warmupProgressAtLeast(current: Int?, minimum: Int): Int = maxOf(current ?: 0, minimum).coerceAtMost(100)
