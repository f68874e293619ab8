package app.dratania.ui

/**
 * Any exhaustive when over it must handle added constants.
 */
internal enum class PendingChatAction {
    Clear,
    Delete,
    DeleteGroupForEveryone,
}
