/*
 * The start under the host: `mvn -B test -Dtest=AppLauncher -Dsteps=FILE`. Starts the stand-in
 * server on loopback, points the app at it, installs the keystore, camera and card-reader
 * stand-ins, grants the app's permissions, launches MainActivity through the manifest and runs the
 * user steps of FILE, one a line (see README); after each step the rest of the phone plays its part
 * (camera app, photo picker, GPS, services). Prints the screen tree and the app's notifications at
 * the end; screenshots go to target/screens/.
 * Surefire's defaults skip this class.
 */
package tech.jaldaza.smartkhata

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.TagTechnology
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.view.KeyCharacterMap
import android.view.KeyEvent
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
import androidx.lifecycle.Lifecycle
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.delay
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.serialization.KSerializer
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNfcAdapter
import tech.jaldaza.smartkhata.core.CardInput
import tech.jaldaza.smartkhata.core.ListenResult
import tech.jaldaza.smartkhata.core.Uid
import tech.jaldaza.smartkhata.core.VoiceFlow
import tech.jaldaza.smartkhata.core.VoiceTestHooks
import tech.jaldaza.smartkhata.net.AuthOut
import tech.jaldaza.smartkhata.net.DeviceIn
import tech.jaldaza.smartkhata.net.OtpIn
import tech.jaldaza.smartkhata.net.SelectIn
import tech.jaldaza.smartkhata.net.VerifyIn
import tech.jaldaza.smartkhata.stub.BackendStub
import tech.jaldaza.smartkhata.stub.FakeCamera
import tech.jaldaza.smartkhata.stub.FakeKeyStore
import tech.jaldaza.smartkhata.stub.FakeReader

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// 320dp wide: in a wider window a dialog that holds a text field never settles under the host
// (robolectric #8460).
@Config(qualifiers = "w320dp-h891dp-xxhdpi", shadows = [FakeCamera.Provider::class, FakeCamera.ProviderCompanion::class, FakeReader::class],
    instrumentedPackages = ["androidx.camera.lifecycle"])
class AppLauncher {
    // A queued effect dispatcher, drained on the main thread as on a device (navigation must be on
    // it); the rule's default resumes effects on whatever thread finished their work.
    @get:Rule val compose = createEmptyComposeRule(StandardTestDispatcher())

    /** Whether the app is in the background (its screen draws no frames, so Compose never goes idle). */
    private var away = false

    /** Lets [ms] pass on the app's clocks (Compose's and the main looper's) and in real time. */
    private fun settle(ms: Long) {
        var left = ms
        while (left > 0) {
            val d = minOf(50L, left)
            Thread.sleep(d)
            compose.mainClock.advanceTimeBy(d, ignoreFrameDuration = true)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(d))
            if (!away) compose.waitForIdle()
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
     * The [nth] thing that shows [m], scrolled into view: a button that holds it, else the switch on
     * its line (it is the switch's label), else the text or icon itself.
     */
    private fun find(m: SemanticsMatcher, nth: Int = 1): SemanticsNodeInteraction {
        val end = System.currentTimeMillis() + 10_000
        var last: Rect? = null
        while (true) {
            if (System.currentTimeMillis() > end) error("nothing on the screen shows it")
            val top = onTop(m)
            val node = compose.onAllNodes(top and hasClickAction()).fetchSemanticsNodes().getOrNull(nth - 1)
                ?: compose.onAllNodes(top, useUnmergedTree = true).fetchSemanticsNodes().getOrNull(nth - 1)?.let { label ->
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
        // The phone has NFC, switched on.
        ShadowNfcAdapter.setNfcHardwareExists(true)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true)
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Each context has a LocationManager of its own under the host; the phone's GPS reports to them all.
        fun gps() = buildList { add(app); scenario.onActivity { add(it) } }.map { shadowOf(it.getSystemService(LocationManager::class.java)) }
        var photo: File? = null
        var fix: Location? = null
        val services = mutableMapOf<String, ServiceController<Service>>()
        // The rest of the phone after each step: the camera app or the photo picker answers with
        // the photo given, the GPS reports where the phone is, and the services the app starts or
        // stops are created, started and destroyed. True when any of them did something.
        fun phone(): Boolean {
            var acted = fix != null
            fix?.let { gps().forEach { g -> g.simulateLocation(Location(it).apply { time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() }) } }
            photo?.let { f ->
                scenario.onActivity { a ->
                    val asked = shadowOf(a).peekNextStartedActivityForResult()?.intent ?: return@onActivity
                    val picked = when {
                        asked.action == MediaStore.ACTION_IMAGE_CAPTURE -> {
                            @Suppress("DEPRECATION") val out = asked.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
                            a.contentResolver.openOutputStream(out)!!.use { o -> f.inputStream().use { it.copyTo(o) } }
                            null
                        }
                        asked.action.orEmpty().endsWith("PICK_IMAGES") || asked.action in setOf(Intent.ACTION_OPEN_DOCUMENT, Intent.ACTION_GET_CONTENT, Intent.ACTION_PICK) ->
                            Uri.parse("content://media/picker/0/com.android.providers.media.photopicker/media/${System.nanoTime()}")
                                .also { u -> shadowOf(a.contentResolver).registerInputStreamSupplier(u) { f.inputStream() } }
                        else -> return@onActivity
                    }
                    shadowOf(a).nextStartedActivityForResult
                    shadowOf(a).receiveResult(asked, Activity.RESULT_OK, Intent().setData(picked))
                    photo = null
                    acted = true
                }
            }
            generateSequence { shadowOf(app).nextStartedService }.forEach { i ->
                val name = i.component!!.className
                @Suppress("UNCHECKED_CAST")
                services.getOrPut(name) { Robolectric.buildService(Class.forName(name) as Class<Service>, i).create() }
                    .withIntent(i).startCommand(0, 0)
                println("[phone] service $name started")
                acted = true
            }
            (generateSequence { shadowOf(app).nextStoppedService }.map { it.component!!.className }.toSet() +
                services.filterValues { shadowOf(it.get()).isStoppedBySelf }.keys)
                .forEach { name -> services.remove(name)?.destroy()?.let { println("[phone] service $name stopped"); acted = true } }
            return acted
        }
        var shop = ""
        fun customer(name: String) = server.customers.values.toList().last { it.shopId == shop && it.name == name }.id
        // A sign-in code by mobile; a customer's manual-entry or email-change code by their name.
        fun code(text: String) = Regex("""\{code:([^}]+)}""").replace(text) { m ->
            val to = m.groupValues[1]
            server.lastCode(to) ?: runCatching { customer(to) }.getOrNull()?.let { server.manualCode(it) ?: server.lastEmailCode(it) } ?: ""
        }
        fun tree() = (if (!away) compose.onAllNodes(isRoot()).printToString(Int.MAX_VALUE)
            else "(the app is in the background)") + notifications.allNotifications.joinToString("") {
            "\nnotification: ${it.extras.getCharSequence(Notification.EXTRA_TITLE)} · ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}"
        }
        // Another phone named [name] signs in to the last shop as its owner, as the app does.
        fun device(name: String) {
            val shopId = server.shops.keys.last()
            val owner = server.members.first { it.shopId == shopId && it.role == "owner" }
            val mobile = server.users.values.first { it.id == owner.userId }.mobile
            val dev = DeviceIn("phone-" + name.lowercase().replace(' ', '-'), name)
            fun <T> post(path: String, ser: KSerializer<T>, body: T) = OkHttpClient().newCall(Request.Builder().url("${server.url}/auth/shop/$path")
                .post(server.json.encodeToString(ser, body).toRequestBody("application/json".toMediaType())).build()).execute()
                .use { r -> check(r.isSuccessful) { "$path: ${r.code}" }; server.json.decodeFromString(AuthOut.serializer(), r.body!!.string()) }
            post("otp", OtpIn.serializer(), OtpIn(mobile))
            val auth = post("verify", VerifyIn.serializer(), VerifyIn(mobile, server.lastCode(mobile)!!, dev))
            if (auth.status == "choose_shop") post("select", SelectIn.serializer(), SelectIn(auth.selectionToken!!, shopId, dev))
        }
        // A card held to the phone's NFC: to the app in front in reader mode, else to its NFC entry when enabled.
        fun nfc(uid: String) {
            val id = uid.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
            val tag = Tag.createMockTag(id, intArrayOf(TagTechnology.NFC_A), arrayOf(Bundle()), 0L)
            val adapter = shadowOf(NfcAdapter.getDefaultAdapter(app))
            val launch = ComponentName(app, NfcLaunch::class.java)
            when {
                adapter.isInReaderMode -> adapter.dispatchTagDiscovered(tag)
                app.packageManager.getComponentEnabledSetting(launch) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED ->
                    Robolectric.buildActivity(NfcLaunch::class.java, Intent(NfcAdapter.ACTION_TECH_DISCOVERED).setComponent(launch)
                        .putExtra(NfcAdapter.EXTRA_TAG, tag).putExtra(NfcAdapter.EXTRA_ID, id)).create()
                        .let { if (it.get().isFinishing) it.destroy() }
                else -> println("[phone] no app takes the card")
            }
        }
        // A keyboard-wedge reader types [uid] and Enter, 10 ms a key, into the app in front.
        fun usb(uid: String) = if (away) println("[phone] the keys go to another app") else scenario.onActivity { a ->
            val t = SystemClock.uptimeMillis()
            (KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(uid.toCharArray()).toList() + KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
                .forEachIndexed { n, e -> a.window.decorView.dispatchKeyEvent(KeyEvent.changeTimeRepeat(e, t + n * 5L, 0)) }
        }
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
                        "tap" -> Regex("(.*) #(\\d+)").matchEntire(arg).let { nth ->
                            val text = nth?.groupValues?.get(1) ?: arg
                            find(hasText(text) or hasContentDescription(text), nth?.groupValues?.get(2)?.toInt() ?: 1).performClick()
                        }
                        "type" -> find(hasSetTextAction() and hasText(arg.substringBefore('=').trim()))
                            .performTextReplacement(code(arg.substringAfter('=').trim()))
                        "say" -> heard.add(arg)
                        "card" -> (Uid.normalize(arg) ?: arg).let { if (!FakeReader.send(it)) app.graph.cards.publish(CardInput.Rfid(it, "bluetooth")) }
                        "reader" -> FakeReader.pair(arg)
                        "nfc" -> nfc(Uid.normalize(arg) ?: arg)
                        "usb" -> usb(arg)
                        "device" -> device(arg)
                        "camera" -> FakeCamera.show(File(arg))
                        "photo" -> photo = File(arg).also { check(it.isFile) { "no file $arg" } }
                        "location" -> arg.split(' ').let { (lat, lon) ->
                            gps().forEach { it.setProviderEnabled(LocationManager.GPS_PROVIDER, true) }
                            fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = lat.toDouble(); longitude = lon.toDouble(); accuracy = 5f }
                        }
                        "home" -> { scenario.moveToState(Lifecycle.State.CREATED); away = true; settle(700) }  // the process counts as in the background 700 ms on
                        "open" -> { scenario.moveToState(Lifecycle.State.RESUMED); away = false }
                        "boot" -> app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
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
                    if (phone()) settle(300)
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
