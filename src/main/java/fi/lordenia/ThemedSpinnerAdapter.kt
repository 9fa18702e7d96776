/*
 * Themes a spinner's two views differently: the closed selection gets only the activity's text
 * styling, while each open dropdown row also gets the card background and 14 dp horizontal, 12 dp
 * vertical padding.
 */
package fi.lordenia

import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

class ThemedSpinnerAdapter(
    private val activity: MainActivity,
    items: List<String>
) : ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, items) {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = super.getView(position, convertView, parent) as TextView
        return activity.themedSpinnerText(view)
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        // No separate drop-down resource is set, so rows inflate the same stock item layout, whose
        // root is a TextView.
        val view = super.getDropDownView(position, convertView, parent) as TextView
        return activity.themedSpinnerText(view).apply {
            setBackgroundColor(activity.palette.card)
            setPadding(activity.dp(14), activity.dp(12), activity.dp(14), activity.dp(12))
        }
    }
}
