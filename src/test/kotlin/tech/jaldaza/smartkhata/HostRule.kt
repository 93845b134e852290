package tech.jaldaza.smartkhata

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import tech.jaldaza.smartkhata.core.VoiceTestHooks
import tech.jaldaza.smartkhata.stub.BackendStub
import tech.jaldaza.smartkhata.stub.FakeKeyStore

/**
 * The host's part of a screen test, set up before the compose rule starts its activity (that start
 * builds App's Graph): the keystore stand-in, the stand-in server as backend.url, and Compose's test
 * activity, which the app's manifest does not name. After the test: no spoken answers left, the
 * Graph's database closed, the server stopped.
 */
open class HostRule : ExternalResource() {
    val app: App get() = ApplicationProvider.getApplicationContext()
    lateinit var server: BackendStub

    override fun before() {
        FakeKeyStore.install()
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        server = BackendStub().start()
        System.setProperty("backend.url", server.url)
    }

    override fun after() {
        VoiceTestHooks.listen = null
        app.graph.db.close()
        server.stop()
        System.clearProperty("backend.url")
    }
}
