package fi.lordenia

import android.widget.TextView

import org.json.JSONObject

class AiMessageResultHandler(
  private val chatLog: TextView,
  private val activity: MainActivity,
  private val historyKey: String,
) : (Result<JSONObject>) -> Unit {
  override fun invoke(result: Result<JSONObject>) {
    result.onSuccess { body ->
      val updatedText = chatLog.text.toString().replaceFirst("AI: ${activity.t("loading")}", "AI: ${body.optString("reply")}")
      chatLog.text = updatedText
      // The full log is persisted under historyKey.
      activity.prefs.edit().putString(historyKey, updatedText).apply()
    }
    result.onFailure { error ->
      val updatedText = chatLog.text.toString().replaceFirst("AI: ${activity.t("loading")}", "AI: ${error.message ?: activity.t("ai_chat_failed")}")
      chatLog.text = updatedText
      activity.prefs.edit().putString(historyKey, updatedText).apply()
    }
  }
}
