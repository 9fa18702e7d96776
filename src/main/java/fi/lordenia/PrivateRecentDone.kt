/*
 * Delays delivery: invoking it passes the stored recent list to done.
 */
package fi.lordenia

import org.json.JSONArray

internal class PrivateRecentDone(
    private val done: (JSONArray) -> Unit,
    private val recent: JSONArray,
) : () -> Unit {
    override fun invoke() {
        done(recent)
    }
}
