/*
 * Orders node JSON objects by name, ignoring case; nodes with no name sort first.
 */
package fi.lordenia

import org.json.JSONObject

class NodeNameComparator : Comparator<JSONObject> {
  override fun compare(o1: JSONObject, o2: JSONObject): Int =
    compareValues(o1.optString("name").lowercase(), o2.optString("name").lowercase())
}
