/*
 * Local account identity; registrationRequestJson is an empty string unless supplied.
 */
package app.dratania

data class LocalAccount(
    val stableId: String,
    val publicKey: String,
    val contactId: String,
    val registrationRequestJson: String = "",
)
