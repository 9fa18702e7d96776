/*
 * Sort key that lowercases the whole label with the root locale, giving case-insensitive ordering.
 */
package fi.lordenia

import java.util.Locale

internal object RecipientSortKey : (Pair<String, String>) -> Comparable<*> {

    override fun invoke(
        it: Pair<String, String>
    ): Comparable<*> {
        return it.first.lowercase(Locale.ROOT)
    }
}
