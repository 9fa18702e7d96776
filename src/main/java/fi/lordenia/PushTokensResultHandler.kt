/*
 * When a push token request succeeds it shows the push tokens screen; when it fails it toasts the
 * server message or a fallback.
 */
package fi.lordenia

import org.json.JSONObject

class PushTokensResultHandler(private val activity: MainActivity) : (Result<JSONObject>) -> Unit {
  override fun invoke(result: Result<JSONObject>) {
    result.onSuccess {
      activity.showPushTokens()
    }
    result.onFailure { error ->
      activity.toast(error.message ?: activity.t("request_failed"))
    }
  }
}
