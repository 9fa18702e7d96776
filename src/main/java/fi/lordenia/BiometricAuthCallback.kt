/*
 * Bridges a platform BiometricPrompt to the activity: a successful authentication runs the
 * supplied afterSuccess callback, while other errors and failed attempts are reported as toasts
 * using the activity's translated texts.
 */
package fi.lordenia

import android.hardware.biometrics.BiometricPrompt

internal class BiometricAuthCallback(
    private val afterSuccess: () -> Unit,
    private val activity: MainActivity
): BiometricPrompt.AuthenticationCallback() {

    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult?) {
        afterSuccess()
    }

    override fun onAuthenticationError(errorCode: Int, errString: CharSequence?) {
        // A user cancel and the negative button (code 13) dismiss the prompt without a toast.
        if (errorCode != BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED &&
            errorCode != 13
        ) {
            // When the platform supplies no error string, the translated login_failed text is
            // shown instead.
            activity.toast(errString?.toString() ?: activity.t("login_failed"))
        }
    }

    override fun onAuthenticationFailed() {
        activity.toast(activity.t("biometric_failed"))
    }
}
