/*
 * Adapts a per-message content type function to lookup by list index.
 */
package app.dratania.ui

import app.dratania.TransientMessage

internal class ChatItemContentType(
    private val contentType: (TransientMessage) -> Any?,
    private val items: List<TransientMessage>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
