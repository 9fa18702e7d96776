/*
 * On a successful reset request it confirms with a toast and moves to the reset password screen;
 * on failure it toasts the error or a generic fallback.
 */
package fi.lordenia

import org.json.JSONObject

class ForgotPasswordResultHandler(private val activity: MainActivity) : (Result<JSONObject>) -> Unit {
  override fun invoke(result: Result<JSONObject>) {
    result.onSuccess {
      activity.toast(activity.t("reset_email_sent"))
      activity.showResetPassword()
    }
    result.onFailure { error ->
      activity.toast(error.message ?: activity.t("request_failed"))
    }
  }
}
