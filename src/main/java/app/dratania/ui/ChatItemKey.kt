/*
 * Adapts a per-message key function to lookup by list index.
 */
package app.dratania.ui

import app.dratania.TransientMessage

internal class ChatItemKey(
    private val key: (TransientMessage) -> Any,
    private val items: List<TransientMessage>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
