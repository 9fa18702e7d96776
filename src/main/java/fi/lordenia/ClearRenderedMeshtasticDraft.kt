/*
 * Runs once a Meshtastic message has been sent: it empties both the activity's stored draft and
 * the input box, then reloads that channel's messages.
 */
package fi.lordenia

import android.widget.EditText

class ClearRenderedMeshtasticDraft(
  private val activity: MainActivity,
  private val sendInput: EditText,
  private val channel: MainActivity.MeshtasticChannel,
) : () -> Unit {
  override fun invoke() {
    activity.channelDraftText = ""
    sendInput.setText("")
    activity.loadNativeMeshtasticMessages(channel)
  }
}
