/*
 * Checks the typed message limit and, if it is in range, stores it and updates the inbox widgets,
 * with a toast in Finnish or English.
 */
package fi.lordenia

import android.widget.EditText

class WidgetSettingsSaveAction(
    private val count: EditText,
    private val activity: MainActivity
) : () -> Unit {
    override fun invoke() {
        val limit = count.text.toString().toIntOrNull()
        // Non-numeric text, blank, 0 or 501 all fail; 1 and 500 are accepted.
        if (limit == null || limit !in 1..500) {
            activity.toast(if (activity.language == "fi") "Anna viestimäärä 1-500." else "Enter a message limit from 1 to 500.")
        } else {
            PushMessageStore.setLimit(activity, limit)
            PushInboxWidget.updateAll(activity)
            activity.toast(if (activity.language == "fi") "Asetukset tallennettu." else "Settings saved.")
        }
    }
}
