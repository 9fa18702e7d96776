// Stand-in for Firebase Cloud Messaging (not served by Maven Central); see README, stubs/.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * Stand-in for Firebase Cloud Messaging's service (not served by Maven Central). The system starts
 * it; a real push SDK calls these hooks, here tests and the launcher call them directly.
 */
abstract class FirebaseMessagingService : Service() {
    /**
     * Unlike Firebase, nothing here ever calls these hooks itself.
     */
    open fun onNewToken(token: String) = Unit

    open fun onMessageReceived(message: RemoteMessage) = Unit

    override fun onBind(intent: Intent?): IBinder? = null
}
