/*
 * Renders one byte as two lowercase hex digits, so -1 becomes ff.
 */
package fi.lordenia

internal object FileSha256ByteFormat : (Byte) -> CharSequence {

    override fun invoke(value: Byte): CharSequence {
        return "%02x".format(value)
    }
}
