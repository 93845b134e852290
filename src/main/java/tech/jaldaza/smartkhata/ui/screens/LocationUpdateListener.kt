/*
 * LocationListener that resumes a waiting coroutine with the first fix it receives. Later fixes
 * are ignored once the continuation is no longer active.
 */
package tech.jaldaza.smartkhata.ui.screens

import android.location.Location
import android.location.LocationListener
import android.os.Bundle
import kotlinx.coroutines.CancellableContinuation

class LocationUpdateListener internal constructor(private val cont: CancellableContinuation<Location?>) : LocationListener {
    override fun onLocationChanged(l: Location) { if (cont.isActive) cont.resumeWith(Result.success(l)) }
    /**
     * Provider and status callbacks do nothing, so only a real fix ends the wait.
     */
    @Deprecated("old API") override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
    override fun onProviderEnabled(provider: String) {}
    override fun onProviderDisabled(provider: String) {}
}
