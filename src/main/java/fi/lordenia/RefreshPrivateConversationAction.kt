/*
 * Receives the fetched private conversation and renders it together with the captured node and
 * recent lists, but only while private auto refresh is active. Otherwise the result is discarded
 * and the in-progress flag is cleared.
 */
package fi.lordenia

import org.json.JSONArray

internal class RefreshPrivateConversationAction(
    private val activity: MainActivity,
    private val nodes: JSONArray,
    private val recent: JSONArray,
    private val autoRefresh: Boolean,
    private val previousScrollY: Int
): (JSONArray) -> Unit {

    override fun invoke(conversation: JSONArray) {
        if (activity.privateAutoRefreshActive) {
            activity.renderNativeMeshtasticPrivate(nodes, recent, conversation, autoRefresh, previousScrollY)
        }
        else activity.privateRefreshInProgress = false
    }
}
