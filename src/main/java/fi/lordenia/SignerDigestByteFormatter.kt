/*
 * Formats one byte as two lowercase hex digits; for example, -1 gives ff.
 */
package fi.lordenia

object SignerDigestByteFormatter : (Byte) -> CharSequence {
    override fun invoke(value: Byte): CharSequence {
        return "%02x".format(value)
    }
}
