/*
 * Passes the loaded telemetry nodes to done. Since done also runs with an empty array after a
 * failure, the caller continues either way.
 */
package fi.lordenia

import org.json.JSONArray

internal class TelemetryNodesCallback(
    private val done: (JSONArray) -> Unit,
    private val activity: MainActivity,
) : (Result<JSONArray>) -> Unit {
    override fun invoke(result: Result<JSONArray>) {
        result.onSuccess(done)
        result.onFailure {
            activity.toast(it.message ?: activity.t("request_failed"))
            done(JSONArray())
        }
    }
}
