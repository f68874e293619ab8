package app.dratania.ui

// Content type for chat list items; every item shares the same (null) type.
internal object ChatItemsNullContentType : (Any) -> Any? {
    /**
     * Ignores the item, so any composed slot can be reused for any message.
     */
    override fun invoke(item: Any): Any? = null
}
