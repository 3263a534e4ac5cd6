// The phone start: run by stubs/phone/run through Robolectric's runner, it copies the portal's sample data to target/,
// starts the app on it through Phone and reads commands from standard input, printing the screen after each.
package stubs.phone

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PhoneStart {
    @Test
    fun run() {
        val data = File("target/phone-data").apply { deleteRecursively() }
        File("stubs/portal/data").copyRecursively(data)
        println("Portal data (edit users.json to change assignments): ${data.absolutePath}")
        val phone = Phone(data)
        // started is cleared after each print, so each screen lists only what the last command
        // opened.
        fun show() { println("----"); phone.screen().forEach(::println); phone.dialog()?.let { println("[dialog open]") }; phone.started.clear() }
        show()
        for (line in generateSequence(::readLine)) {
            val command = line.substringBefore(' ').trim()
            val argument = line.substringAfter(' ', "").trim()
            val done = when (command) {
                "show" -> true
                "tap" -> phone.tap(argument)
                "type" -> phone.type(argument.substringBefore(" = "), argument.substringAfter(" = ", ""))
                "choose" -> phone.choose(argument)
                "pick" -> File(argument).isFile && phone.pick(File(argument).absoluteFile)
                "back" -> { phone.back(); true }
                "wait" -> argument.toLongOrNull()?.let { phone.waitSeconds(it); true } ?: false
                "restart" -> { phone.restart(); true }
                "quit" -> return
                "" -> continue
                else -> { println("Unknown command: $command (show, tap, type, choose, pick, back, wait, restart, quit)"); continue }
            }
            if (!done) println("Not done: nothing on the screen answers \"$line\".") else show()
        }
    }
}
