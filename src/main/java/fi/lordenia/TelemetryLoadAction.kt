/*
 * Resolves the typed node label to a node id, records it as the telemetry selection and loads
 * telemetry for the captured node list. If the label is unknown, the earlier selection is kept.
 */
package fi.lordenia

import android.widget.AutoCompleteTextView

import org.json.JSONArray

internal class TelemetryLoadAction(
    private val nodeIdsByLabel: Map<String, String>,
    private val nodeInput: AutoCompleteTextView,
    private val activity: MainActivity,
    private val nodes: JSONArray
): () -> Unit {

    override fun invoke() {
        val selectedNodeLabel = nodeInput.text.toString().trim()
        nodeIdsByLabel[selectedNodeLabel]?.let { nodeId ->
            activity.telemetrySelectedNode = nodeId
        }
        // When no node has ever been selected, the user gets a toast instead of a load.
        if (activity.telemetrySelectedNode.isBlank()) {
            activity.toast(activity.t("telemetry_select_node"))
        } else {
            activity.loadTelemetryData(nodes)
        }
    }
}
