/*
 * Orders JSON objects by their created_at string in descending lexical order; a missing field
 * reads as an empty string and sorts last.
 */
package fi.lordenia

import org.json.JSONObject

internal class CreatedAtDescendingComparator: java.util.Comparator<JSONObject> {

    override fun compare(a: JSONObject, b: JSONObject): Int {
        return compareValues(b.optString("created_at"), a.optString("created_at"))
    }
}
