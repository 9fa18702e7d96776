/*
 * Delays delivery: invoking it passes the stored messages to done.
 */
package fi.lordenia

import org.json.JSONArray

internal class PrivateConversationDone(
    private val done: (JSONArray) -> Unit,
    private val messages: JSONArray,
) : () -> Unit {
    override fun invoke() {
        done(messages)
    }
}
