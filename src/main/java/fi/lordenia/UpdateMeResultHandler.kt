/*
 * Applies the session returned by update_me: it stores the new token and the parsed user on the
 * activity and saves the token, updates the saved user only if one was already saved, then
 * confirms and goes home.
 */
package fi.lordenia

import org.json.JSONObject

class UpdateMeResultHandler(private val activity: MainActivity) : (Result<JSONObject>) -> Unit {
  override fun invoke(result: Result<JSONObject>) {
    result.onSuccess { session ->
      activity.token = session.optString("token")
      // getJSONObject throws when the reply has no user object, so none of the later steps run in
      // that case.
      activity.currentUser = activity.parseUser(session.getJSONObject("user"))
      activity.prefs.edit().putString("token", activity.token).apply()
      // A remembered session also keeps the saved details for its next start.
      if (activity.prefs.contains("user")) activity.prefs.edit().putString("user", session.getJSONObject("user").toString()).apply()
      activity.toast(activity.t("user_details_saved"))
      activity.showHome()
    }
    result.onFailure { error ->
      activity.toast(error.message ?: activity.t("could_not_save_user_details"))
    }
  }
}
