/*
 * Orders entries holding lists of JSON messages by their newest sortTimestamp, latest first.
 * Comparing b to a reverses the order, and an empty list counts as 0.
 */
package fi.lordenia

import org.json.JSONObject

class MeshCoreMessageTimestampComparator : Comparator<Map.Entry<*, *>> {
    override fun compare(a: Map.Entry<*, *>, b: Map.Entry<*, *>): Int =
        ((b.value as Iterable<JSONObject>).maxOfOrNull { it.optLong("sortTimestamp") } ?: 0L) compareTo
            ((a.value as Iterable<JSONObject>).maxOfOrNull { it.optLong("sortTimestamp") } ?: 0L)
}
