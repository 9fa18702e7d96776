/*
 * Second step of the private message refresh, which decides what to do once the recent list
 * arrives.
 */
package fi.lordenia

import org.json.JSONArray

internal class NativeMeshtasticPrivateRecentCallback(
    private val activity: MainActivity,
    private val nodes: JSONArray,
    private val autoRefresh: Boolean,
    private val previousScrollY: Int,
) : (JSONArray) -> Unit {
    override fun invoke(recent: JSONArray) {
        // If auto refresh was switched off meanwhile, only the in-progress flag is cleared and
        // nothing is rendered.
        if (!activity.privateAutoRefreshActive) {
            activity.privateRefreshInProgress = false
        } else if (activity.privatePeerNodeId.isNotBlank()) {
            activity.loadPrivateConversation(NativeMeshtasticPrivateConversationAction(activity, nodes, recent, autoRefresh, previousScrollY))
        } else {
            activity.renderNativeMeshtasticPrivate(nodes, recent, JSONArray(), autoRefresh, previousScrollY)
        }
    }
}
