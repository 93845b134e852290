/*
 * Cancellation handler that removes the held listener from the LocationManager, whatever the
 * cause.
 */
package tech.jaldaza.smartkhata.ui.screens

import android.location.LocationManager

internal class RemoveLocationUpdates(private val lm: LocationManager, private val listener: LocationUpdateListener) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) = lm.removeUpdates(listener)
}
