package ru.welvirix.app

import androidx.activity.result.contract.ActivityResultContracts.EXTRA_PERMISSIONS
import java.io.File
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start command: runs the app under Robolectric and reads steps from a file (the first argument)
 * or standard input: `tap TEXT`, `type TEXT`, `clear`, `enter`, `back`, `wait [TEXT]`, `shot NAME`, and
 * the phone's part: `pick FILE`, `allow`, `deny`, `location LAT LON`, `restart`; after each step it prints
 * the activities that the app opened and the visible texts. Not a test (surefire does not pick the name); main runs it.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun run() = AppDriver().use { driver ->
        show(driver.texts())
        val steps = System.getProperty("start.steps")?.let { File(it).bufferedReader() } ?: System.`in`.bufferedReader()
        for (line in steps.lineSequence().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            println("> $line")
            val command = line.substringBefore(' ')
            val arg = line.substringAfter(' ', "")
            try {
                when (command) {
                    "tap" -> driver.tap(arg)
                    "type" -> driver.type(arg)
                    "clear" -> driver.clear()
                    "enter" -> driver.enter()
                    "back" -> driver.back()
                    "wait" -> if (arg.isEmpty()) driver.idle() else driver.waitFor(arg)
                    "shot" -> println("wrote ${driver.shot(arg.ifEmpty { "screen" }).absolutePath}")
                    "pick" -> driver.pick(File(arg).readBytes(), File(arg).name)
                    "allow", "deny" -> driver.permit(command == "allow")
                    "location" -> arg.split(' ').map(String::toDouble).let { (lat, lon) -> driver.location(lat, lon) }
                    "restart" -> driver.restart()
                    else -> println("! unknown step: $command (tap, type, clear, enter, back, wait, shot, pick, allow, deny, location, restart)")
                }
            } catch (e: AssertionError) {
                println("! ${e.message}")
            }
            for (intent in driver.opened()) println("→ opens " + listOfNotNull(intent.action, intent.dataString ?: intent.type, intent.getStringArrayExtra(EXTRA_PERMISSIONS)?.joinToString()).joinToString(" "))
            if (driver.activity.isFinishing) return@use println("(the app has closed)")
            show(driver.texts())
        }
    }

    private fun show(texts: List<String>) = texts.forEach { println("  " + it.replace('\n', ' ')) }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            args.firstOrNull()?.let { System.setProperty("start.steps", File(it).absolutePath) }
            val result = JUnitCore.runClasses(StartApp::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
