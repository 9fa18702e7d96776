/*
 * Handles the reply to a push token registration; force only decides whether the user sees a
 * toast.
 */
package fi.lordenia

import org.json.JSONObject

internal class FcmTokenRegisteredCallback(
    private val activity: MainActivity,
    private val lastKey: String,
    private val force: Boolean,
) : (Result<JSONObject>) -> Unit {
    override fun invoke(result: Result<JSONObject>) {
        result.onSuccess {
            // Success records lastKey as registered and drops the pending token; failure leaves
            // both stored values untouched.
            activity.prefs.edit()
                .putString("last_registered_fcm_token", lastKey)
                .remove("pending_fcm_token")
                .apply()
            if (force) {
                activity.toast(activity.t("fcm_token_registered"))
            }
        }
        result.onFailure { error ->
            if (force) {
                activity.toast(error.message ?: activity.t("fcm_token_failed"))
            }
        }
    }
}
