package fi.lordenia

/**
 * Shared stateless callback; the outcome is discarded, success or failure alike.
 */
internal object BiometricLoginAuditCallback : (Result<Any?>) -> Unit {
    override fun invoke(result: Result<Any?>) {
        // Audit failures are ignored.
    }
}
