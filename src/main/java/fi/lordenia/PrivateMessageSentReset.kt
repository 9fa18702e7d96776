/*
 * Clears the saved draft and the input field, then reloads the private conversation view.
 */
package fi.lordenia

import android.widget.EditText

internal class PrivateMessageSentReset(
    private val activity: MainActivity,
    private val messageInput: EditText
): () -> Unit {

    override fun invoke() {
        activity.privateDraftText = ""
        messageInput.setText("")
        activity.loadNativeMeshtasticPrivate()
    }
}
