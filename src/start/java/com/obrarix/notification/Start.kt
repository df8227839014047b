/*
 * Drives MainActivity under Robolectric from command-line arguments and prints what it does. main
 * puts the newline-joined arguments into the start.args property before JUnitCore runs start(),
 * and maps the run's result to the exit code. start() cuts the arguments into steps and builds the
 * launch intent from the first step. It prints the created notification channels, then for each
 * step delivers a new intent or invokes a channel method through the DartExecutor, printing each
 * answer and the notification_cold_start calls not yet shown.
 */
package com.obrarix.notification

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import kotlin.system.exitProcess

/**
 * The start (see README): Robolectric, as the Android host, launches MainActivity with an intent given on the command
 * line; the Dart side's stand-in in stubs/ then makes the given calls, and what comes back is printed.
 *
 * Arguments: [--post TAG | --grant PERMISSION | --manufacturer NAME | INTENT]... then, in order, any of
 * `--call CHANNEL METHOD [key=value]...` and `--new-intent INTENT`, where INTENT is [key=value | --data URI | --action ACTION]...
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    private val app = RuntimeEnvironment.getApplication()
    private val notificationManager = app.getSystemService(NotificationManager::class.java)!!

    @Test
    fun start() {
        val steps = mutableListOf(mutableListOf<String>())
        for (arg in System.getProperty("start.args").split('\n').filter { it.isNotEmpty() }) {
            // Each marker opens a new step: --post a --call c m x=1 gives [[--post, a], [--call,
            // c, m, x=1]].
            if (arg == "--call" || arg == "--new-intent") steps.add(mutableListOf())
            steps.last().add(arg)
        }
        val controller = Robolectric.buildActivity(MainActivity::class.java, intentOf(steps[0])).setup()
        val activity = controller.get()
        for (channel in notificationManager.notificationChannels) {
            println("channel ${channel.id} importance=${channel.importance} sound=${channel.sound}")
        }
        val dart = activity.flutterEngine.dartExecutor
        var shown = 0
        // steps[0] also passes through this loop; it matches neither marker, so it only prints the
        // cold starts sent by the launch itself.
        for (step in steps) {
            if (step.firstOrNull() == "--new-intent") controller.newIntent(intentOf(step.drop(1)))
            if (step.firstOrNull() == "--call") {
                // drop(3) skips --call, the channel and the method; limit 2 keeps later '=' in the
                // value (url=a=b gives url to a=b), and a token without '=' throws
                // IndexOutOfBoundsException.
                val arguments = step.drop(3).associate { it.split("=", limit = 2).let { (key, value) -> key to value } }
                println("${step[1]} ${step[2]} -> ${dart.invokeMethod(step[1], step[2], arguments.ifEmpty { null })}")
                shadowOf(activity).nextStartedActivity?.let { println("  started $it") }
            }
            // received returns every call since launch, so shown skips those already printed:
            // after one at launch and one more after a new intent, only the second is printed.
            val coldStarts = dart.received("notification_cold_start")
            coldStarts.drop(shown).forEach { println("onNotificationColdStart ${it.arguments}") }
            shown = coldStarts.size
        }
    }

    private fun intentOf(tokens: List<String>): Intent {
        val intent = Intent()
        val values = tokens.iterator()
        // The when branches call values.next() on this same iterator, so a flag's value is
        // consumed and never read as a token; a flag at the end throws NoSuchElementException.
        for (token in values) {
            when (token) {
                "--data" -> intent.data = Uri.parse(values.next())
                "--action" -> intent.action = values.next()
                "--post" -> notificationManager.notify(values.next(), 0,
                    Notification.Builder(app, "obrarix_goal_channel").setSmallIcon(R.mipmap.ic_launcher).build())
                "--grant" -> shadowOf(app).grantPermissions(values.next())
                "--manufacturer" -> ShadowBuild.setManufacturer(values.next())
                else -> token.split("=", limit = 2).let { (key, value) -> intent.putExtra(key, value) }
            }
        }
        return intent
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            System.setProperty("start.args", args.joinToString("\n"))
            val result = JUnitCore.runClasses(Start::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
