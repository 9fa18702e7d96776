/*
 * Keeps push messages as one JSON array string in the "push_inbox" shared preferences, newest
 * first. The list is capped at a limit of 1 to 500, default 50. Each public method is synchronized
 * on this object and runs load, change and save, so calls from different threads don't interleave.
 * add ignores receipts already stored and otherwise puts the new message at the front, trimming
 * the oldest. load returns an empty list when the stored text can't be parsed.
 */
package fi.lordenia

import android.content.Context

import org.json.JSONArray
import org.json.JSONObject

object PushMessageStore {
    private const val PREFS_NAME = "push_inbox"
    private const val KEY_MESSAGES = "messages"

    /**
     * Stored values are clamped on read, so 0 gives 1 and 900 gives 500.
     */
    fun limit(context: Context): Int =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getInt("message_limit", 50)
            .coerceIn(1, 500)

    @Synchronized
    fun setLimit(context: Context, value: Int) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putInt("message_limit", value.coerceIn(1, 500))
            .apply()
        // The list is newest first, so lowering the limit drops the oldest messages; the new limit
        // is read back from the preferences just written.
        save(context, load(context).take(limit(context)))
    }

    @Synchronized
    fun add(
        context: Context,
        title: String,
        body: String,
        imageUrl: String = "",
        priority: Int = 0,
        sound: String = "default",
        receipt: String = "",
        ack: String = ""
    ): PushInboxMessage {
        // A receipt seen before returns the message already stored for it.
        if (receipt.isNotBlank()) {
            // A repeated receipt returns the existing message without saving, and its acknowledged
            // state is kept. Blank receipts are never matched.
            load(context).firstOrNull { it.receipt == receipt }?.let { return it }
        }
        // receivedAt is this millisecond. id is too, unless a stored message already has that
        // id or a later one; then it is one past the highest, so each message keeps its own id.
        val now = System.currentTimeMillis()
        // Example: now is 1000 and the highest stored id is 1005, so the id is 1006 while
        // receivedAt stays 1000. With an empty store the fallback gives 1, so the id equals now.
        val message = PushInboxMessage(
            id = maxOf(now, (load(context).maxOfOrNull { it.id } ?: 0L) + 1),
            title = title,
            body = body,
            receivedAt = now,
            imageUrl = imageUrl,
            priority = priority.coerceIn(-2, 2),
            sound = sound,
            receipt = receipt,
            ack = ack,
            acknowledged = false
        )
        // The new message goes first, and take(limit) drops messages from the old end; with a
        // limit of 1 only the new message is kept.
        val messages = mutableListOf(message)
        messages += load(context)
        save(context, messages.take(limit(context)))
        return message
    }

    @Synchronized
    fun delete(context: Context, id: Long) {
        // An id that matches nothing still rewrites the same list.
        save(context, load(context).filterNot { it.id == id })
    }

    @Synchronized
    fun acknowledge(context: Context, id: Long) {
        // Only the matching message's acknowledged flag changes; an unknown id leaves every
        // message unchanged.
        save(
            context,
            load(context).map { message ->
                if (message.id == id) message.copy(acknowledged = true) else message
            }
        )
    }

    /**
     * This is not synchronized itself, but each caller here is.
     */
    private fun save(context: Context, messages: List<PushInboxMessage>) {
        val array = JSONArray()
        messages.forEach { message ->
            array.put(
                JSONObject()
                    .put("id", message.id)
                    .put("title", message.title)
                    .put("body", message.body)
                    .put("receivedAt", message.receivedAt)
                    .put("imageUrl", message.imageUrl)
                    .put("priority", message.priority)
                    .put("sound", message.sound)
                    .put("receipt", message.receipt)
                    .put("ack", message.ack)
                    .put("acknowledged", message.acknowledged)
            )
        }
        // apply() updates the in-memory preferences at once and writes to disk later, so the next
        // load already sees the change.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_MESSAGES, array.toString())
            .apply()
    }

    @Synchronized
    fun load(context: Context): List<PushInboxMessage> {
        val raw = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_MESSAGES, "[]")
            ?: "[]"
        // Malformed JSON gives an empty list, and entries that are not objects are skipped.
        // Missing fields default to 0, "" or false, and sound defaults to "default".
        return runCatching {
            val array = JSONArray(raw)
            (0 until array.length()).mapNotNull { index ->
                val obj = array.optJSONObject(index) ?: return@mapNotNull null
                PushInboxMessage(
                    id = obj.optLong("id"),
                    title = obj.optString("title"),
                    body = obj.optString("body"),
                    receivedAt = obj.optLong("receivedAt"),
                    imageUrl = obj.optString("imageUrl"),
                    priority = obj.optInt("priority").coerceIn(-2, 2),
                    sound = obj.optString("sound", "default"),
                    receipt = obj.optString("receipt"),
                    ack = obj.optString("ack"),
                    acknowledged = obj.optBoolean("acknowledged")
                )
            }
        }.getOrElse { emptyList() }
    }
}
