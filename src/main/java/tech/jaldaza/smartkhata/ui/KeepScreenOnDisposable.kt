/*
 * Clears a view's keep-screen-on flag when the owning effect is disposed.
 */
package tech.jaldaza.smartkhata.ui

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

private class KeepScreenOnDisposable(private val view: View) : DisposableEffectResult {
    override fun dispose() { view.keepScreenOn = false }
}
