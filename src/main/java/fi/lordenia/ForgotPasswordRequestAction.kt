/*
 * Sends a password reset request built from the single login field and hands the reply to
 * ForgotPasswordResultHandler.
 */
package fi.lordenia

import android.widget.EditText

import org.json.JSONObject

class ForgotPasswordRequestAction(
  private val username: EditText,
  private val activity: MainActivity,
) : () -> Unit {
  override fun invoke() {
    val identity = username.text.toString()
    // The one entry is sent under both keys, so whether the user typed a username or an email,
    // that value reaches the matching field.
    val payload = JSONObject().put("username", identity).put("email", identity)
    activity.request("request_password_reset", payload, false, ForgotPasswordResultHandler(activity))
  }
}
