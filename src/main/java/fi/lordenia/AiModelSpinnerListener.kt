/*
 * Keeps the chosen Ollama model in step with the spinner by writing each selection into both the
 * shared Ref and the activity.
 */
package fi.lordenia

import android.view.View
import android.widget.AdapterView
import kotlin.jvm.internal.Ref

class AiModelSpinnerListener(
    private val ollamaModel: Ref.ObjectRef<String>,
    private val ollamaModels: List<String>,
    private val activity: MainActivity,
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // A position outside the list gives an empty string, not an exception.
        ollamaModel.element = ollamaModels.getOrNull(position).orEmpty()
        activity.selectedOllamaModel = ollamaModel.element
    }

    override fun onNothingSelected(parent: AdapterView<*>?) = Unit
}
