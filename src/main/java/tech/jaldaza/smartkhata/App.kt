/*
 * The application: builds the one Graph on first use (so a host can set things up, such as a
 * keystore, before Prefs is first made), installs the crash log, follows the process's
 * foreground and background for the PIN relock, keeps the live socket and the periodic sync
 * running for a signed-in shop, and creates the notification channels.
 */
package tech.jaldaza.smartkhata

import android.app.Application
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import tech.jaldaza.smartkhata.core.CrashLog
import tech.jaldaza.smartkhata.service.Notifier
import tech.jaldaza.smartkhata.sync.SyncWorker

class App : Application() {
    val graph: Graph by lazy { Graph(this) }

    override fun onCreate() {
        super.onCreate()
        CrashLog.install(this, BuildConfig.VERSION_NAME)
        Notifier.channels(this)
        ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) {
                graph.onAppForeground()
                if (graph.prefs.loggedIn) {
                    graph.live.start(graph.scope)
                    SyncWorker.schedulePeriodic(this@App)
                }
            }
            override fun onStop(owner: LifecycleOwner) {
                graph.prefs.backgroundAtMs = System.currentTimeMillis()
            }
        })
    }
}
