/*
 * Turns a password reset result into a toast, and returns to the login screen only after success.
 */
package fi.lordenia

import org.json.JSONObject

class ResetPasswordResultHandler(private val activity: MainActivity) : (Result<JSONObject>) -> Unit {
    override fun invoke(result: Result<JSONObject>) {
        // A failure whose message is null shows the translated fallback text instead.
        result.exceptionOrNull()?.let { error ->
            activity.toast(error.message ?: activity.t("could_not_change_password"))
        }
        result.onSuccess {
            activity.toast(activity.t("password_changed"))
            activity.showLogin()
        }
    }
}
