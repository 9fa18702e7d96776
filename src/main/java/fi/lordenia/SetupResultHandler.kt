/*
 * Hands a setup result to the activity's shared auth handler along with the entered credentials.
 */
package fi.lordenia

import android.widget.EditText

import org.json.JSONObject

class SetupResultHandler(
    private val activity: MainActivity,
    private val username: EditText,
    private val password: EditText
) : (Result<JSONObject>) -> Unit {
    override fun invoke(result: Result<JSONObject>) {
        // The fields are read when the result arrives, not when the handler is built.
        activity.handleAuthResult(result, false, username.text.toString(), password.text.toString())
    }
}
