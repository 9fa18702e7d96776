/*
 * Changes the private-message send node when the user picks a different entry in the node spinner.
 * The change clears the chosen peer and the draft, then reloads the private view.
 */
package fi.lordenia

import android.view.View
import android.widget.AdapterView

internal class PrivateWifiNodeSelectionListener(
    private val wifiNodes: List<MainActivity.PrivateWifiNode>,
    private val activity: MainActivity
): AdapterView.OnItemSelectedListener {

    // Skips the selection event fired when the spinner is first populated
    private var first = true

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Only the first event seen by this listener instance is skipped.
        if (first) {
            first = false
            return
        }

        // Positions outside the list are ignored, and choosing the node that is already selected
        // does nothing.
        val selected = wifiNodes.getOrNull(position) ?: return
        if (selected.node != activity.privateSendNode) {
            activity.privateSendNode = selected.node
            activity.privatePeerNodeId = ""
            activity.privateDraftText = ""
            activity.loadNativeMeshtasticPrivate()
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
