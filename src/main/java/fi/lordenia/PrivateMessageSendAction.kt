/*
 * Sends the typed direct message from the current send node to the chosen peer. The peer is
 * resolved from the label in the recipient input, and after sending, PrivateMessageSentReset
 * clears the form.
 */
package fi.lordenia

import android.widget.AutoCompleteTextView
import android.widget.EditText

internal class PrivateMessageSendAction(
    private val messageInput: EditText,
    private val recipientInput: AutoCompleteTextView,
    private val recipientIdsByLabel: Map<String, String>,
    private val activity: MainActivity
): () -> Unit {

    override fun invoke() {
        val text = messageInput.text.toString().trim()
        val selectedRecipientLabel = recipientInput.text.toString().trim()
        // If the label matches no entry, the peer chosen earlier is kept.
        recipientIdsByLabel[selectedRecipientLabel]?.let { peerNodeId ->
            activity.privatePeerNodeId = peerNodeId
        }
        // Sending needs both a peer and non-blank trimmed text; if either is missing, a toast is
        // shown instead.
        if (activity.privatePeerNodeId.isBlank() || text.isBlank()) {
            activity.toast(activity.t("private_message_required"))
        } else {
            activity.sendMeshtasticDirectMessage(
                activity.privateSendNode,
                activity.privatePeerNodeId,
                text,
                PrivateMessageSentReset(activity, messageInput)
            )
        }
    }
}
