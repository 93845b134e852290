/*
 * Runs background card scanning while the app isn't visible. onStartCommand checks the login and
 * preference gates, enters the foreground with an ongoing notification, starts the Bluetooth
 * reader and launches one coroutine that watches the feature flags and card events. Each card
 * event that arrives while the process is not visible goes to onCard, which resolves it and either
 * notifies or speaks. The companion's start and stop switch the NfcLaunch component along with the
 * service, and the volatile flag reports whether the service is running.
 */
package tech.jaldaza.smartkhata.service

import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import tech.jaldaza.smartkhata.App
import tech.jaldaza.smartkhata.R
import tech.jaldaza.smartkhata.core.CardInput
import tech.jaldaza.smartkhata.data.CardResult
import tech.jaldaza.smartkhata.lang.Languages

/**
 * Foreground service that keeps the Bluetooth card reader running while the app is
 * in the background. A scanned RFID card is resolved to a customer and announced with
 * a notification; if the notification isn't shown, the prompt is spoken instead.
 * Stops itself when the "bg_card_scan" feature is turned off.
 */
class CardScanService : Service() {

    /**
     * SupervisorJob keeps a failure in either child coroutine from cancelling the other;
     * Dispatchers.Default keeps collection off the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var job: Job? = null
    private val graph get() = (application as App).graph

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val g = graph
        // If any of the three gates is off, the service stops at once and asks the system not to
        // recreate it.
        if (!g.prefs.loggedIn || !g.prefs.bgScanOn || !g.prefs.feature("bg_card_scan")) {
            stopSelf(); return START_NOT_STICKY
        }
        Notifier.channels(this)
        val notification = NotificationCompat.Builder(this, "sk_scan")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(getString(R.string.bg_scan_running))
            .setContentText(getString(R.string.bg_scan_running_text))
            .setOngoing(true)
            .setContentIntent(Notifier.openApp(this))
            .build()
        // If startForeground throws, the service stops instead of running in the background, and
        // active stays false.
        try {
            ServiceCompat.startForeground(
                this, 1001, notification,
                if (Build.VERSION.SDK_INT >= 29) ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE else 0
            )
            active = true
        } catch (e: Exception) {
            stopSelf(); return START_NOT_STICKY
        }
        // The reader runs under g.scope, so cancelling this service's scope does not stop it;
        // onDestroy stops it explicitly.
        g.bluetooth.start(g.scope, g.prefs.btReaderAddress)
        // A repeated start command reuses the live job, so events are never collected twice.
        if (job?.isActive != true) {
            job = scope.launch {
                // The nested launch runs the flag watcher alongside the card collector; a map
                // where the key is missing or not true stops the service.
                launch { g.prefs.features.collect { if (it["bg_card_scan"] != true) stopSelf() } }
                g.cards.events.collect { if (!foreground()) onCard(it) }
            }
        }
        return START_STICKY
    }

    private fun foreground() =
        ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)

    private suspend fun onCard(input: CardInput) {
        val g = graph
        val uid = (input as? CardInput.Rfid)?.uid ?: return
        // A Found result with a known customer gets a named prompt; every other result posts a
        // generic unknown-card notice, and its return value is ignored.
        when (val r = g.repo.resolve(input)) {
            is CardResult.Found -> {
                val c = g.db.customers().get(r.customerKey) ?: return
                val prompt = g.speaker.pack(Languages.byCode(g.prefs.voiceLang).code)
                    .phrase("va_ask_intent", "name" to c.name)
                // Speech is the fallback when cardTapped reports that the notification was not
                // shown.
                if (!Notifier.cardTapped(this, c.name, prompt, uid)) g.speaker.speak(prompt)
            }
            else -> Notifier.cardTapped(
                this, getString(R.string.app_name),
                getString(R.string.bg_card_unknown), uid
            )
        }
    }

    override fun onDestroy() {
        active = false
        // Cancelling the scope also ends any children started outside job.
        job?.cancel(); scope.cancel()
        // Keep the reader connected if the app is still in the foreground session.
        if (!foreground()) graph.bluetooth.stop()
        super.onDestroy()
    }

    companion object {
        @Volatile private var active = false
        val running: Boolean get() = active

        fun start(ctx: Context) {
            // runCatching discards failures, so a refused foreground start leaves the component
            // enabled with no service running.
            setNfcLauncher(ctx, true)
            runCatching { ContextCompat.startForegroundService(ctx, Intent(ctx, CardScanService::class.java)) }
        }
        fun stop(ctx: Context) {
            setNfcLauncher(ctx, false)
            ctx.stopService(Intent(ctx, CardScanService::class.java))
        }
        // Enables or disables the NfcLaunch component together with background scan.
        private fun setNfcLauncher(ctx: Context, on: Boolean) = runCatching {
            // DONT_KILL_APP keeps the process alive while the component state changes.
            ctx.packageManager.setComponentEnabledSetting(
                ComponentName(ctx, "tech.jaldaza.smartkhata.NfcLaunch"),
                if (on) android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                else android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                android.content.pm.PackageManager.DONT_KILL_APP
            )
        }
    }
}
