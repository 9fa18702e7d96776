package fi.lordenia

/**
 * receivedAt is epoch millis. add() also uses it as the id, unless a stored message already has
 * that id or a later one.
 */
data class PushInboxMessage(
    val id: Long,
    val title: String,
    val body: String,
    val receivedAt: Long,
    val imageUrl: String = "",
    val priority: Int = 0,
    val sound: String = "default",
    val receipt: String = "",
    val ack: String = "",
    val acknowledged: Boolean = false
)
