/*
 * Reads preferences from the application's shared graph on each broadcast and may start
 * CardScanService.
 */
package tech.jaldaza.smartkhata.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import tech.jaldaza.smartkhata.App

/** Restarts the background scanner after reboot (only if it was enabled). */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val graph = (context.applicationContext as App).graph
        // Requires a logged-in session, the background-scan preference and the bg_card_scan
        // feature flag together; if any one is false, nothing starts.
        if (graph.prefs.loggedIn && graph.prefs.bgScanOn && graph.prefs.feature("bg_card_scan")) {
            CardScanService.start(context)
        }
    }
}
