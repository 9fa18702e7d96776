/*
 * Trims the input and, unless it is blank, sends it to the given Meshtastic channel, with
 * ClearRenderedMeshtasticDraft as the follow-up that clears the draft and reloads messages.
 */
package fi.lordenia

import android.widget.EditText

class SendRenderedMeshtasticDraft(
  private val sendInput: EditText,
  private val activity: MainActivity,
  private val channel: MainActivity.MeshtasticChannel,
) : () -> Unit {
  override fun invoke() {
    val content = sendInput.text.toString().trim()
    if (content.isBlank()) {
      activity.toast(activity.t("message_required"))
    } else {
      activity.sendMeshtasticMessage(channel, content, ClearRenderedMeshtasticDraft(activity, sendInput, channel))
    }
  }
}
