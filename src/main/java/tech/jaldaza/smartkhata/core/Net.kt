/*
 * Reports whether the active network claims internet capability; a test hook overrides the check,
 * a missing ConnectivityManager or any thrown exception counts as online, and no active network
 * counts as offline.
 */
package tech.jaldaza.smartkhata.core

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/** Active-network state. */
object Net {
    fun online(ctx: Context): Boolean {
        VoiceTestHooks.online?.let { return it }
        return runCatching {
            val cm = ctx.getSystemService(ConnectivityManager::class.java) ?: return true
            val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        }.getOrDefault(true)   // can't tell → assume online
    }
}
