// Stand-in for Firebase Cloud Messaging (not served by Maven Central); see README, stubs/.
package com.google.firebase.messaging

/**
 * Stand-in for Firebase's incoming push message: only its data payload.
 */
class RemoteMessage(val data: Map<String, String>)
