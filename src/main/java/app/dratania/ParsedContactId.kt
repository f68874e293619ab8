/*
 * Holds a contact ID and an onion ID that may be null.
 */
package app.dratania

data class ParsedContactId(
    val contactId: String,
    val onionId: String?,
)
