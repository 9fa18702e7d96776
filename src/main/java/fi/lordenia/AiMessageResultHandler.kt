package fi.lordenia

import android.widget.TextView

import org.json.JSONObject

class AiMessageResultHandler(
  private val chatLog: TextView,
  private val activity: MainActivity,
  private val historyKey: String,
  private val question: String,
) : (Result<JSONObject>) -> Unit {
  override fun invoke(result: Result<JSONObject>) {
    // Only this question's pending line is answered, so replies arriving in any order land under their own question.
    // The saved log is the one answered, so a chat screen opened again since the send keeps its lines.
    val pending = "${activity.t("you")}: $question\nAI: "
    result.onSuccess { body ->
      val updatedText = activity.prefs.getString(historyKey, "")!!.replaceFirst("${pending}${activity.t("loading")}", "${pending}${body.optString("reply")}")
      chatLog.text = updatedText
      // The full log is persisted under historyKey.
      activity.prefs.edit().putString(historyKey, updatedText).apply()
    }
    result.onFailure { error ->
      val updatedText = activity.prefs.getString(historyKey, "")!!.replaceFirst("${pending}${activity.t("loading")}", "${pending}${error.message ?: activity.t("ai_chat_failed")}")
      chatLog.text = updatedText
      activity.prefs.edit().putString(historyKey, updatedText).apply()
    }
  }
}
