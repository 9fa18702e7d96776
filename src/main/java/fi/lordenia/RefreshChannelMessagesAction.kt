/*
 * Applies the fetched channel messages only while channel auto refresh is on and the same channel
 * is still open, using equality to check the channel. Otherwise the messages are dropped and the
 * in-progress flag is cleared.
 */
package fi.lordenia

import org.json.JSONArray

internal class RefreshChannelMessagesAction(
    private val activity: MainActivity,
    private val channel: MainActivity.MeshtasticChannel,
    private val messages: JSONArray,
    private val autoRefresh: Boolean,
    private val previousScrollY: Int
): () -> Unit {

    override fun invoke() {
        if (activity.channelAutoRefreshActive && activity.activeNativeMeshtasticChannel == channel) {
            activity.renderNativeMeshtasticMessages(channel, messages, autoRefresh, previousScrollY)
        }
        else activity.channelRefreshInProgress = false
    }
}
