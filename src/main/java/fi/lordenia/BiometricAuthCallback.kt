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
        // 10 and 13 are the user-cancel and negative-button codes, so those dismissals show no
        // toast.
        if (errorCode != 10 &&
            errorCode != 13
        ) {
            activity.toast(errString?.toString() ?: activity.t("login_failed"))
        }
    }

    /**
     * Called on each rejected attempt, so this toast can repeat.
     */
    override fun onAuthenticationFailed() {
        activity.toast(activity.t("biometric_failed"))
    }
}
