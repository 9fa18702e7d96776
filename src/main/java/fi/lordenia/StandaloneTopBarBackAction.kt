/*
 * Forwards each invocation to the given back action unchanged.
 */
package fi.lordenia

internal class StandaloneTopBarBackAction(private val backAction: () -> Unit) : () -> Unit {
    override fun invoke() {
        backAction()
    }
}
