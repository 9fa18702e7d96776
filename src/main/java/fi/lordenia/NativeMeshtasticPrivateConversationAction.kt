/*
 * Holds the nodes, recent list and scroll state so that, once conversation messages arrive, all of
 * them are rendered in one call.
 */
package fi.lordenia

import org.json.JSONArray

internal class NativeMeshtasticPrivateConversationAction(
    private val activity: MainActivity,
    private val nodes: JSONArray,
    private val recent: JSONArray,
    private val autoRefresh: Boolean,
    private val previousScrollY: Int,
) : (JSONArray) -> Unit {
    override fun invoke(messages: JSONArray) {
        activity.renderNativeMeshtasticPrivate(nodes, recent, messages, autoRefresh, previousScrollY)
    }
}
