/*
 * Fetches each requested node id in turn with a blocking HTTP GET against the configured
 * Meshtastic base URL. Any returned node object is stored in the activity's meshtasticNodesById
 * map, and done is then posted to the UI thread. Because the requests block, invoke has to run off
 * the main thread.
 */
package fi.lordenia

import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

internal class FetchMissingNodesAction(
    private val ids: Set<Long>,
    private val activity: MainActivity,
    private val done: () -> Unit
): () -> Unit {

    override fun invoke() {
        ids.forEach { nodeId ->
            try {
                val connection = URL("${activity.prefs.getString("meshtastic_url", MainActivity.DEFAULT_MESHTASTIC_URL)}/api/v1/nodes/$nodeId").openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                connection.connectTimeout = 8000
                connection.readTimeout = 8000
                connection.setRequestProperty("Accept", "application/json")
                val status = connection.responseCode
                // Non-2xx responses are skipped without reading the body.
                if (status in 200..299) {
                    val raw = connection.inputStream.bufferedReader().use { it.readText() }
                    // A blank body parses as an empty object, so nothing is stored and nothing is
                    // thrown.
                    val response = JSONObject(raw.ifBlank { "{}" })
                    response.optJSONObject("node")?.let { node ->
                        activity.meshtasticNodesById[nodeId] = node
                    }
                }
            } catch (_: Throwable) {
                // A node that cannot be fetched is skipped
            }
        }
        // This runs once, after every id has been tried, even if all of the requests failed.
        activity.runOnUiThread { done() }
    }
}
