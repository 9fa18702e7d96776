/*
 * Has no assertions, so it fails only if launching MainActivity throws. Its use is the printed
 * output.
 */
package fi.lordenia

import org.junit.Test

/** The app's start: runs MainActivity against the stub server and prints the screen's texts. */
class StartApp : AppTest() {
    @Test
    fun start() {
        val activity = launch()
        println("Stub server: ${server.apiUrl}")
        activity.texts().filter { it.isNotBlank() }.forEach { println(it) }
    }
}
