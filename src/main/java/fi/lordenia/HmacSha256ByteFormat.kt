/*
 * Masks the byte to 0..255 and then renders two lowercase hex digits, so -16 gives f0.
 */
package fi.lordenia

private object HmacSha256ByteFormat : (Byte) -> CharSequence {

    override fun invoke(
        it: Byte
    ): CharSequence {
        return "%02x".format(it.toInt() and 0xff)
    }
}
