package fi.lordenia

import org.json.JSONObject

class PushTokensResultHandler(private val activity: MainActivity) : (Result<JSONObject>) -> Unit {
    override fun invoke(result: Result<JSONObject>) {
        // Only one branch runs, because a Result holds either an exception or a value. A null
        // message falls back to the localized text.
        result.exceptionOrNull()?.let { error ->
            activity.toast(error.message ?: activity.t("request_failed"))
        }
        result.onSuccess { response ->
            activity.showPushTokens()
        }
    }
}
