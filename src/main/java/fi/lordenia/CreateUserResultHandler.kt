/*
 * Handles the create-user reply; on success it toasts and reopens the account editor, and on
 * failure it toasts the server message or a fallback.
 */
package fi.lordenia

import org.json.JSONObject

class CreateUserResultHandler(private val activity: MainActivity) : (Result<JSONObject>) -> Unit {
  override fun invoke(result: Result<JSONObject>) {
    result.onSuccess {
      activity.toast(activity.t("user_created"))
      // The activity's stored editor flags are reused, so the reopened editor keeps the mode it
      // was entered with.
      activity.showAccountEditor(activity.accountEditorBackToDashboard, activity.accountEditorAdminOnly)
    }
    result.onFailure { error ->
      activity.toast(error.message ?: activity.t("could_not_create_user"))
    }
  }
}
