package fi.lordenia

import com.google.firebase.messaging.FirebaseMessagingService

/**
 * Receives push messages and new push tokens.
 */
class PushMessagingService : FirebaseMessagingService()
