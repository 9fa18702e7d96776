/*
 * Forwards a registration result, success or failure, unchanged to the activity's registration
 * handler.
 */
package fi.lordenia

import org.json.JSONObject

class RegisterResultHandler(private val activity: MainActivity) : (Result<JSONObject>) -> Unit {
    override fun invoke(result: Result<JSONObject>) {
        activity.handleRegisterResult(result)
    }
}
