package app.dratania.ui

/**
 * The next warm-up step after a failed receiver check: 5 more than now (at least 70), capped at
 * 95, since only an accepted check reaches 100.
 */
internal fun nextOnionWarmupProgress(current: Int?): Int = (maxOf(current ?: 0, 70) + 5).coerceAtMost(95)
