/*
 * Builds the recent private list from incoming messages and the server's text_messages. It then
 * fetches any nodes the list lacks before handing the list to done.
 */
package fi.lordenia

import org.json.JSONArray
import org.json.JSONObject

internal class PrivateRecentMessagesCallback(
    private val activity: MainActivity,
    private val incoming: JSONArray,
    private val done: (JSONArray) -> Unit,
) : (Result<JSONObject>) -> Unit {
    override fun invoke(result: Result<JSONObject>) {
        // A failed request or a missing field counts as no messages, so the list is still built
        // from incoming alone.
        val messages = result.getOrNull()?.optJSONArray("text_messages") ?: JSONArray()
        val recent = activity.buildPrivateRecentMessages(incoming, messages)
        activity.fetchMissingMeshtasticNodes(recent, PrivateRecentDone(done, recent))
    }
}
