/*
 * Reports a link visibility save: success toasts and opens the admin dashboard, while failure
 * toasts the error message or a fallback text.
 */
package fi.lordenia

import org.json.JSONObject

internal class LinkVisibilitySavedCallback(private val activity: MainActivity) : (Result<JSONObject>) -> Unit {
    override fun invoke(result: Result<JSONObject>) {
        result.onSuccess {
            activity.toast(activity.t("user_links_saved"))
            activity.showAdminDashboard()
        }
        result.onFailure { error ->
            activity.toast(error.message ?: activity.t("could_not_save_user_links"))
        }
    }
}
