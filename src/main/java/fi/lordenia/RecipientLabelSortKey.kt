/*
 * Sort key that takes the label text before the first " / " and lowercases it with the root
 * locale, so "Bob / x" sorts as "bob".
 */
package fi.lordenia

import java.util.Locale

internal object RecipientLabelSortKey : (Pair<String, String>) -> Comparable<*> {

    override fun invoke(
        it: Pair<String, String>
    ): Comparable<*> {
        return it.first.substringBefore(" / ").lowercase(Locale.ROOT)
    }
}
