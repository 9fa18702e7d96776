/*
 * Validates and sends one chat message to the AI backend named by action. The Ref holders are read
 * on each call, so the views and model they hold may change after construction. It needs a
 * non-blank message and, for gemini_chat and openai_chat, an API key; then it shows the pending
 * line, records the settings and hands everything to activity.sendAiMessage.
 */
package fi.lordenia

import android.widget.EditText
import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class AiChatSendAction(
    private val input: EditText,
    private val activity: MainActivity,
    private val localApiKeyInput: Ref.ObjectRef<EditText?>,
    private val action: String,
    private val historyKey: String,
    private val chatLog: Ref.ObjectRef<TextView?>,
    private val systemPromptInput: Ref.ObjectRef<EditText?>,
    private val ollamaModel: Ref.ObjectRef<String>,
) : () -> Unit {
    override fun invoke() {
        val text = input.text.toString().trim()
        if (text.isEmpty()) {
            activity.toast(activity.t("message_required"))
            return
        }
        val apiKey = localApiKeyInput.element?.text?.toString()?.trim().orEmpty()
        // A blank message or missing key returns before anything is shown, cleared or saved; other
        // actions skip the key check.
        if ((action == "gemini_chat" || action == "openai_chat") && apiKey.isBlank()) {
            activity.toast(activity.t("api_key_required"))
            return
        }
        // The pending line is shown and the input cleared before sending.
        activity.chatLogPrepend(historyKey, "${activity.t("you")}: $text\nAI: ${activity.t("loading")}", chatLog.element!!)
        input.setText("")
        val systemPrompt = systemPromptInput.element?.text?.toString()?.trim().orEmpty()
        if (action == "ollama_chat") activity.selectedOllamaSystemPrompt = systemPrompt
        if ((action == "gemini_chat" || action == "openai_chat") && apiKey.isNotBlank()) {
            // The key is stored per action only after the checks pass.
            activity.prefs.edit().putString(activity.aiApiKeyPrefsKey(action), apiKey).apply()
        }
        activity.sendAiMessage(action, historyKey, text, chatLog.element!!, ollamaModel.element, systemPrompt, apiKey)
    }
}
