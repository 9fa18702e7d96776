/*
 * Reports the outcome of a password change request as a toast, using the server's error message
 * when there is one and a translated fallback otherwise.
 */
package fi.lordenia

import org.json.JSONObject

class ChangePasswordResultHandler(private val activity: MainActivity) : (Result<JSONObject>) -> Unit {
  override fun invoke(result: Result<JSONObject>) {
    result.onSuccess {
      activity.toast(activity.t("password_changed"))
    }
    result.onFailure { error ->
      activity.toast(error.message ?: activity.t("could_not_change_password"))
    }
  }
}
