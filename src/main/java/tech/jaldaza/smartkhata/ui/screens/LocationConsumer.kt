/*
 * Resumes a waiting coroutine with one location, which may be null. The isActive check drops any
 * delivery that arrives after the wait has ended.
 */
package tech.jaldaza.smartkhata.ui.screens

import android.location.Location
import java.util.function.Consumer
import kotlinx.coroutines.CancellableContinuation

internal class LocationConsumer(private val cont: CancellableContinuation<Location?>) : Consumer<Location?> {
    override fun accept(location: Location?) { if (cont.isActive) cont.resumeWith(Result.success(location)) }
}
