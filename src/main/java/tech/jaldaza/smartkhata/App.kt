/*
 * The application: builds the one Graph on first use (so a host can set things up, such as a
 * keystore, before Prefs is first made), installs the crash log, creates the notification
 * channels and gives WorkManager its configuration when it is first asked for. It follows the
 * process's start and stop: a start applies the PIN relock and the foreground refreshes, keeps
 * the live socket running for a signed-in shop and schedules the periodic sync; a stop records
 * when the app went to the background.
 */
package tech.jaldaza.smartkhata

import android.app.Application
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.work.Configuration
import tech.jaldaza.smartkhata.core.CrashLog
import tech.jaldaza.smartkhata.service.Notifier
import tech.jaldaza.smartkhata.sync.SyncWorker

class App : Application(), DefaultLifecycleObserver, Configuration.Provider {
    val graph: Graph by lazy { Graph(this) }

    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()

    override fun onCreate() {
        super<Application>.onCreate()
        CrashLog.install(this, BuildConfig.VERSION_NAME)
        Notifier.channels(this)
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
    }

    override fun onStart(owner: LifecycleOwner) {
        graph.onAppForeground()
        if (graph.prefs.loggedIn) graph.live.start(graph.scope)
        SyncWorker.schedulePeriodic(this)
    }

    override fun onStop(owner: LifecycleOwner) {
        graph.prefs.backgroundAtMs = System.currentTimeMillis()
    }
}
