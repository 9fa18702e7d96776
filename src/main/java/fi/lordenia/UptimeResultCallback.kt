/*
 * Applies an uptime fetch result to the screen unless the result is stale or unchanged. Several
 * outcomes clear uptimeRefreshInProgress: a dropped result, a skipped duplicate and a failure.
 */
package fi.lordenia

import org.json.JSONArray
import org.json.JSONObject

internal class UptimeResultCallback(
    private val activity: MainActivity,
    private val autoRefresh: Boolean,
    private val previousScrollY: Int,
) : (Result<JSONObject>) -> Unit {
    override fun invoke(result: Result<JSONObject>) {
        result.onSuccess { payload ->
            if (!activity.canRefreshForeground() || !activity.uptimeAutoRefreshActive || !activity.canViewUptime()) {
                activity.uptimeRefreshInProgress = false
                return@onSuccess
            }
            val payloadKey = payload.toString()
            // During auto refresh, a payload whose JSON string equals the last one skips
            // rendering; a manual refresh renders even when nothing changed.
            if (autoRefresh && payloadKey == activity.lastUptimePayload) {
                activity.uptimeRefreshInProgress = false
                return@onSuccess
            }
            // The payload is stored before rendering, so the next auto refresh compares against
            // it; missing uptimeGroups render as an empty array.
            activity.lastUptimePayload = payloadKey
            activity.renderNativeUptime(activity.uptimeGroups ?: JSONArray(), payload, autoRefresh, previousScrollY)
        }
        result.onFailure {
            activity.uptimeRefreshInProgress = false
            activity.toast(it.message ?: activity.t("request_failed"))
        }
    }
}
