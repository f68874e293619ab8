package app.dratania.ui

/**
 * Private to this file; any exhaustive when over it must handle added constants.
 */
private enum class PendingChatAction {
    Clear,
    Delete,
    DeleteGroupForEveryone,
}
