/*
 * Gathers the profile form fields into an update_me request and hands the reply to
 * UpdateMeResultHandler.
 */
package fi.lordenia

import android.widget.EditText

import org.json.JSONObject

class UpdateMeRequestAction(
  private val username: EditText,
  private val displayName: EditText,
  private val email: EditText,
  private val activity: MainActivity,
) : () -> Unit {
  override fun invoke() {
    // A single username entry fills both username and newUsername, so this request never carries
    // two different names.
    val payload = JSONObject()
      .put("username", username.text.toString())
      .put("newUsername", username.text.toString())
      .put("displayName", displayName.text.toString())
      .put("email", email.text.toString())
    activity.request("update_me", payload, true, UpdateMeResultHandler(activity))
  }
}
