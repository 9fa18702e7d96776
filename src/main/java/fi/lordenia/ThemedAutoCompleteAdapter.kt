/*
 * Builds autocomplete rows from the stock one-line dropdown layout, then restyles each one with
 * the activity's spinner text theme, card background and 14/12 dp padding.
 */
package fi.lordenia

import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

class ThemedAutoCompleteAdapter(
    private val activity: MainActivity,
    items: List<String>
) : ArrayAdapter<String>(activity, android.R.layout.simple_dropdown_item_1line, items) {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // The cast relies on the stock one-line dropdown layout having a TextView root.
        val view = super.getView(position, convertView, parent) as TextView
        return activity.themedSpinnerText(view).apply {
            setBackgroundColor(activity.palette.card)
            setPadding(activity.dp(14), activity.dp(12), activity.dp(14), activity.dp(12))
        }
    }
}
