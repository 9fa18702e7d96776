/*
 * Collects which user links and Meshtastic links are ticked and sends both sets in one
 * update_visible_links request. The reply goes to LinkVisibilitySavedCallback.
 */
package fi.lordenia

import android.widget.CheckBox
import org.json.JSONArray
import org.json.JSONObject

internal class LinkVisibilitySaveAction(
    private val checks: List<Pair<String, CheckBox>>,
    private val meshtasticChecks: List<Pair<String, CheckBox>>,
    private val username: String?,
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        val ids = JSONArray()
        // Only checked entries are sent, by id; ticking none still sends an empty array rather
        // than leaving the field out.
        checks.filter { it.second.isChecked }.forEach { ids.put(it.first) }
        val meshtasticIds = JSONArray()
        meshtasticChecks.filter { it.second.isChecked }.forEach { meshtasticIds.put(it.first) }
        val payload = JSONObject()
            .put("visibleUserLinkIds", ids)
            .put("visibleMeshtasticLinkIds", meshtasticIds)
        // A null username leaves visibilityUsername out of the payload.
        if (username != null) payload.put("visibilityUsername", username)
        activity.request("update_visible_links", payload, true, LinkVisibilitySavedCallback(activity))
    }
}
