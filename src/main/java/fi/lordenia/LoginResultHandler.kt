/*
 * Passes a login reply to the activity's shared auth handling, together with the login form's
 * state: remember-me, username, password and the biometric choice.
 */
package fi.lordenia

import android.widget.CheckBox
import android.widget.EditText

import org.json.JSONObject

class LoginResultHandler(
  private val activity: MainActivity,
  private val rememberMe: CheckBox,
  private val username: EditText,
  private val password: EditText,
  private val biometricLogin: CheckBox,
) : (Result<JSONObject>) -> Unit {
  override fun invoke(result: Result<JSONObject>) {
    // The fields are read when the reply arrives, not when the request was sent, so any edits made
    // in between are the values passed on.
    activity.handleAuthResult(result, rememberMe.isChecked, username.text.toString(), password.text.toString(), biometricLogin.isChecked)
  }
}
