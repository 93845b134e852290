/*
 * The start under the host: `mvn -B test -Dtest=AppLauncher -Dsteps=FILE`. Starts the stand-in
 * server on loopback, points the app at it, installs the keystore and camera stand-ins, grants the
 * app's permissions, launches MainActivity through the manifest and runs the user steps of FILE,
 * one a line (see README). Prints the screen tree at the end; screenshots go to target/screens/.
 * Surefire's defaults skip this class.
 */
package tech.jaldaza.smartkhata

import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.printToString
import androidx.compose.ui.unit.toSize
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.delay
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import tech.jaldaza.smartkhata.core.CardInput
import tech.jaldaza.smartkhata.core.ListenResult
import tech.jaldaza.smartkhata.core.Uid
import tech.jaldaza.smartkhata.core.VoiceFlow
import tech.jaldaza.smartkhata.core.VoiceTestHooks
import tech.jaldaza.smartkhata.stub.BackendStub
import tech.jaldaza.smartkhata.stub.FakeCamera
import tech.jaldaza.smartkhata.stub.FakeKeyStore

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// 320dp wide: in a wider window a dialog that holds a text field never settles under the host
// (robolectric #8460).
@Config(qualifiers = "w320dp-h891dp-xxhdpi", shadows = [FakeCamera.Provider::class, FakeCamera.ProviderCompanion::class],
    instrumentedPackages = ["androidx.camera.lifecycle"])
class AppLauncher {
    // A queued effect dispatcher, drained on the main thread as on a device (navigation must be on
    // it); the rule's default resumes effects on whatever thread finished their work.
    @get:Rule val compose = createEmptyComposeRule(StandardTestDispatcher())

    /** Lets [ms] pass on the app's clocks (Compose's and the main looper's) and in real time. */
    private fun settle(ms: Long) {
        var left = ms
        while (left > 0) {
            val d = minOf(50L, left)
            Thread.sleep(d)
            compose.mainClock.advanceTimeBy(d, ignoreFrameDuration = true)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(d))
            compose.waitForIdle()
            left -= d
        }
    }

    /** [m] within the dialog or menu on top, when one is open. */
    private fun onTop(m: SemanticsMatcher) =
        if (compose.onAllNodes(isDialog() or isPopup()).fetchSemanticsNodes().isEmpty()) m else m and hasAnyAncestor(isDialog() or isPopup())

    /** Scrolls [container] by [dy] pixels (a user's swipe) and lets the scroll run. */
    private fun scrollBy(container: SemanticsNode, dy: Float) {
        compose.runOnUiThread { container.config[SemanticsActions.ScrollBy].action!!(0f, dy) }
        settle(100)
    }

    /**
     * What shows [m], scrolled into view: a button that holds it, else the switch on its line (it
     * is the switch's label), else the text or icon itself.
     */
    private fun find(m: SemanticsMatcher): SemanticsNodeInteraction {
        val end = System.currentTimeMillis() + 10_000
        var last: Rect? = null
        while (true) {
            if (System.currentTimeMillis() > end) error("nothing on the screen shows it")
            val top = onTop(m)
            val node = compose.onAllNodes(top and hasClickAction()).fetchSemanticsNodes().firstOrNull()
                ?: compose.onAllNodes(top, useUnmergedTree = true).fetchSemanticsNodes().firstOrNull()?.let { label ->
                    val (a, b) = label.positionInRoot.y.let { it to it + label.size.height }
                    compose.onAllNodes(onTop(isToggleable())).fetchSemanticsNodes()
                        .singleOrNull { it.positionInRoot.y < b && it.positionInRoot.y + it.size.height > a } ?: label
                }
            if (node != null) {
                val hit = compose.onNode(SemanticsMatcher("node ${node.id}") { it.id == node.id }, useUnmergedTree = true)
                // Inside the viewport of the scrolling container around it (where it lies,
                // unclipped: a node outside its container's clip has empty bounds); asked again
                // after a scroll.
                val box = generateSequence(node.parent) { it.parent }.firstOrNull { SemanticsActions.ScrollBy in it.config } ?: return hit
                val (n, v) = Rect(node.positionInRoot, node.size.toSize()) to box.boundsInRoot
                if (n == last) return hit  // as far as it goes
                last = n
                scrollBy(box, if (n.bottom > v.bottom) n.bottom - v.bottom else if (n.top < v.top) n.top - v.top else return hit)
                continue
            }
            // Below the fold of a list: a page further down in the first one that goes on.
            compose.onAllNodes(onTop(hasScrollAction())).fetchSemanticsNodes()
                .firstOrNull { n -> n.config.getOrNull(SemanticsProperties.VerticalScrollAxisRange)?.let { it.value() < it.maxValue() } == true }
                ?.let { scrollBy(it, it.boundsInRoot.height * 0.8f) } ?: settle(100)
        }
    }

    @Test fun start() {
        FakeKeyStore.install()
        val server = BackendStub().start()
        System.setProperty("backend.url", server.url)
        // The microphone: what is said while the app listens is heard; silence when the budget runs out.
        val heard = ConcurrentLinkedQueue<String>()
        VoiceTestHooks.listen = { budget ->
            var left = budget
            while (heard.isEmpty() && left > 0) { delay(100); left -= 100 }
            heard.poll()?.let { ListenResult.ok(listOf(VoiceFlow.Heard(it, 0.9f))) } ?: ListenResult.silence
        }
        val app = ApplicationProvider.getApplicationContext<App>()
        // The user allows what the app asks for.
        shadowOf(app).grantPermissions(*app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!)
        // What the manifest's start-up provider does on a device (the host runs no providers).
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        var shop = ""
        fun customer(name: String) = server.customers.values.toList().last { it.shopId == shop && it.name == name }.id
        // A sign-in code by mobile; a customer's manual-entry or email-change code by their name.
        fun code(text: String) = Regex("""\{code:([^}]+)}""").replace(text) { m ->
            val to = m.groupValues[1]
            server.lastCode(to) ?: runCatching { customer(to) }.getOrNull()?.let { server.manualCode(it) ?: server.lastEmailCode(it) } ?: ""
        }
        fun tree() = compose.onAllNodes(isRoot()).printToString(Int.MAX_VALUE)
        val steps = System.getProperty("steps")?.let { File(it).readLines() }.orEmpty()
        try {
            for ((n, raw) in steps.withIndex()) {
                val line = raw.trim()
                if (line.isEmpty() || line.startsWith("#")) continue
                println("> $line")
                val arg = line.substringAfter(' ', "").trim()
                try {
                    when (line.substringBefore(' ')) {
                        "shop" -> shop = server.addShop(arg.substringBeforeLast(' '), arg.substringAfterLast(' '))
                        "customer" -> arg.split(' ').let { server.addCustomer(shop, it[0], cardUid = it.getOrNull(1)) }
                        "entry" -> arg.split(' ').let { server.addEntry(shop, customer(it[0]), it[1].uppercase(), it[2].toLong(), device = "another-phone") }
                        "dispute" -> server.addDispute(shop, customer(arg.substringBefore(' ')), null, arg.substringAfter(' '))
                        "notice" -> server.addNotification(shop, arg)
                        "tap" -> find(hasText(arg) or hasContentDescription(arg)).performClick()
                        "type" -> find(hasSetTextAction() and hasText(arg.substringBefore('=').trim()))
                            .performTextReplacement(code(arg.substringAfter('=').trim()))
                        "say" -> heard.add(arg)
                        "card" -> app.graph.cards.publish(CardInput.Rfid(Uid.normalize(arg) ?: arg, "bluetooth"))
                        "camera" -> FakeCamera.show(File(arg))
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
                        "tree" -> println(tree())
                        else -> error("unknown step")
                    }
                    settle(300)
                } catch (e: Throwable) {
                    runCatching { println(tree()) }
                    throw AssertionError("step `$line` (line ${n + 1}) failed: $e", e)
                }
            }
            println(tree())
        } finally {
            // Closing may trip over a screen that navigation is still tearing down; the run is over by then.
            runCatching { scenario.close() }
            server.stop()
        }
    }
}
