/*
 * The start under the host: `mvn -B test -Dtest=AppLauncher -Dsteps=FILE`. Starts the stand-in
 * server on loopback, points the app at it, installs the keystore stand-in, launches MainActivity
 * through the manifest and runs the user steps of FILE, one a line (see README). Prints the screen
 * tree at the end; screenshots go to target/screens/. Surefire's defaults skip this class.
 */
package tech.jaldaza.smartkhata

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import tech.jaldaza.smartkhata.core.CardInput
import tech.jaldaza.smartkhata.core.ListenResult
import tech.jaldaza.smartkhata.core.Uid
import tech.jaldaza.smartkhata.core.VoiceFlow
import tech.jaldaza.smartkhata.core.VoiceTestHooks
import tech.jaldaza.smartkhata.stub.BackendStub
import tech.jaldaza.smartkhata.stub.FakeKeyStore

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AppLauncher {
    // A queued effect dispatcher, drained on the main thread as on a device (navigation must be on
    // it); the rule's default resumes effects on whatever thread finished their work.
    @get:Rule val compose = createEmptyComposeRule(StandardTestDispatcher())

    @Test fun start() {
        FakeKeyStore.install()
        val server = BackendStub().start()
        System.setProperty("backend.url", server.url)
        val heard = ArrayDeque<String>()
        VoiceTestHooks.listen = { _ ->
            heard.removeFirstOrNull()?.let { ListenResult.ok(listOf(VoiceFlow.Heard(it, 0.9f))) } ?: ListenResult.silence
        }
        val app = ApplicationProvider.getApplicationContext<App>()
        // What the manifest's start-up provider does on a device (the host runs no providers).
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        var shop = ""
        fun settle(ms: Long) = repeat((ms / 50).toInt().coerceAtLeast(1)) { Thread.sleep(50); compose.mainClock.advanceTimeByFrame(); compose.waitForIdle() }
        fun code(text: String) = Regex("""\{code:(\d+)}""").replace(text) { server.lastCode(it.groupValues[1]) ?: "" }
        val steps = System.getProperty("steps")?.let { File(it).readLines() }.orEmpty()
        for (raw in steps) {
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith("#")) continue
            println("> $line")
            val arg = line.substringAfter(' ', "").trim()
            when (line.substringBefore(' ')) {
                "shop" -> shop = server.addShop(arg.substringBeforeLast(' '), arg.substringAfterLast(' '))
                "customer" -> arg.split(' ').let { server.addCustomer(shop, it[0], cardUid = it.getOrNull(1)) }
                "tap" -> {
                    compose.waitUntil(10_000) { compose.onAllNodes(hasText(arg)).fetchSemanticsNodes().isNotEmpty() }
                    compose.onAllNodes(hasText(arg))[0].performClick()
                }
                "type" -> {
                    val label = arg.substringBefore('=').trim()
                    val field = hasSetTextAction() and hasText(label)
                    compose.waitUntil(10_000) { compose.onAllNodes(field).fetchSemanticsNodes().isNotEmpty() }
                    compose.onAllNodes(field)[0].performTextInput(code(arg.substringAfter('=').trim()))
                }
                "say" -> heard.addLast(arg)
                "card" -> app.graph.cards.publish(CardInput.Rfid(Uid.normalize(arg) ?: arg, "bluetooth"))
                "back" -> scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
                "wait" -> settle(arg.toLong())
                "shot" -> scenario.onActivity { a ->
                    val v = a.window.decorView
                    val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
                    v.draw(Canvas(bmp))
                    val f = File("target/screens/$arg.png").apply { parentFile.mkdirs() }
                    f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    println("screenshot ${f.absolutePath}")
                }
                "tree" -> println(compose.onRoot().printToString())
                else -> error("unknown step: $line")
            }
            settle(300)
        }
        println(compose.onRoot().printToString())
        // Closing may trip over a screen that navigation is still tearing down; the run is over by then.
        runCatching { scenario.close() }
        server.stop()
    }
}
