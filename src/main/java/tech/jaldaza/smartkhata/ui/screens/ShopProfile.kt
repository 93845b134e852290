/*
 * Builds the shop profile screen, where the user changes the shop photo, the address and the GPS
 * location and then sends all three to the repository in one save. Fields start from the stored
 * preferences. An effect refreshes the shop once and reads the preferences again. Edits stay in
 * remembered state until Save calls saveShop. After a successful save, the temporary photo file is
 * deleted and due-today data is refreshed. The location button first asks for permission if
 * needed, then `locate`, which waits on `currentLocation` for one fix. `parseLoc` turns the stored
 * "lat, lng" text into a pair.
 */
package tech.jaldaza.smartkhata.ui.screens

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.CancellationSignal
import android.os.Looper
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddAPhoto
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import coil.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import tech.jaldaza.smartkhata.Graph
import tech.jaldaza.smartkhata.R
import tech.jaldaza.smartkhata.sync.SyncEngine
import tech.jaldaza.smartkhata.ui.ErrorText
import tech.jaldaza.smartkhata.ui.SectionCard
import tech.jaldaza.smartkhata.ui.SkScaffold
import tech.jaldaza.smartkhata.ui.Sk
import tech.jaldaza.smartkhata.ui.bringIntoViewOnFocus
import tech.jaldaza.smartkhata.ui.rememberPhotoPicker
import java.io.File
import java.util.Locale
import kotlin.coroutines.resume

// Shop profile: the shop name (read-only), shop photo, free-text address, GPS location and,
// for owners, the feature settings. Saved in one shot.
@Composable
fun ShopProfileScreen(g: Graph, onBack: () -> Unit) {
    // `tick` is the key of the remembered media URL below, so a new value from shopTick makes the
    // photo URL be recomputed.
    val tick by g.prefs.shopTick.collectAsState()
    // Falls back to "hi" when no language is stored. It is only used for the due-today refresh
    // after a save.
    val lang = g.prefs.language ?: "hi"
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // These states are remembered without keys, so they take their starting values from the
    // preferences only on first composition.
    var address by remember { mutableStateOf(g.prefs.shopAddress) }
    var loc by remember { mutableStateOf(parseLoc(g.prefs.shopLocation)) }
    // Holds a picked file that has not been saved yet. While it is null, the stored shop photo is
    // shown instead.
    var newPhoto by remember { mutableStateOf<File?>(null) }
    var busy by remember { mutableStateOf(false) }
    var locating by remember { mutableStateOf(false) }
    var msg by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Strings are resolved here because stringResource only works in composition, not inside the
    // coroutine and callback lambdas that use them.
    val offline = stringResource(R.string.error_offline)
    val savedMsg = stringResource(R.string.profile_saved)
    val locFailed = stringResource(R.string.location_failed)
    val permNeeded = stringResource(R.string.location_permission_needed)

    // Refresh the shop on open so address and location are current.
    LaunchedEffect(Unit) {
        // A failed refresh, for example when offline, is ignored. The preferences are read again
        // either way, and whatever is in the address and location fields at that moment is
        // replaced.
        runCatching { g.repo.refreshShop() }
        address = g.prefs.shopAddress
        loc = parseLoc(g.prefs.shopLocation)
    }

    // GPS only when the user taps "get location". Either coarse or fine permission is enough,
    // so the dialog asks for both.
    fun locate(): Job = scope.launch {
        // `locating` disables the location button and swaps its icon for a spinner until the
        // lookup ends. Any old error is cleared first.
        locating = true
        error = null
        // Suspends for up to about 20 seconds. A null result shows the failure message, and the
        // last location is left as it was.
        val l = currentLocation(ctx)
        locating = false
        if (l == null) error = locFailed else loc = l.latitude to l.longitude
    }
    // One granted permission is enough. If only coarse is granted, the result is {fine=false,
    // coarse=true}, so `locate` still runs. If both are refused, the permission message is shown.
    val perm = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { r ->
        if (r.values.any { it }) locate() else error = permNeeded
    }

    // A newly picked photo replaces (and deletes) the previously picked one.
    val pick = rememberPhotoPicker { f ->
        newPhoto?.delete()
        newPhoto = f
    }

    SkScaffold(stringResource(R.string.shop_profile), onBack) { pad ->
        Column(
            Modifier.fillMaxSize().padding(pad).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // The shop name is shown for reference but never edited here.
            Text(
                g.prefs.shopName, style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis
            )

            // — shop photo (pick replaces; saved on Save) —
            SectionCard {
                Text(
                    stringResource(R.string.shop_photo), style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold
                )
                Spacer(Modifier.height(8.dp))
                // A picked file takes priority. Otherwise the stored photo URL goes through
                // mediaUrl, which runs again only when `tick` changes. An empty URL becomes null,
                // and the add-photo icon is drawn instead of an image.
                val model: Any? = newPhoto ?: remember(tick) {
                    g.repo.mediaUrl(g.prefs.shopPhotoUrl)
                }.takeIf { it.isNotEmpty() }
                // The whole image area opens the same picker as the text button below it.
                Surface(
                    onClick = pick,
                    modifier = Modifier.fillMaxWidth().height(200.dp), shape = RoundedCornerShape(18.dp),
                    color = MaterialTheme.colorScheme.surfaceVariant
                ) {
                    if (model != null) {
                        AsyncImage(
                            model = model, contentDescription = stringResource(R.string.shop_photo),
                            modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(18.dp)),
                            contentScale = ContentScale.Crop
                        )
                    } else {
                        Box(contentAlignment = Alignment.Center) {
                            Icon(
                                Icons.Filled.AddAPhoto, contentDescription = stringResource(R.string.add_photo),
                                modifier = Modifier.size(56.dp)
                            )
                        }
                    }
                }
                TextButton(onClick = pick) { Text(stringResource(R.string.add_photo)) }
            }

            // — address —
            OutlinedTextField(
                address, { address = it.take(400) }, label = { Text(stringResource(R.string.address)) },
                modifier = Modifier.fillMaxWidth().bringIntoViewOnFocus(),
                textStyle = MaterialTheme.typography.bodyLarge,
                leadingIcon = { Icon(Icons.Filled.LocationOn, null) },
                maxLines = 4, minLines = 2,
            )

            // — location —
            SectionCard {
                Text(
                    stringResource(R.string.shop_location), style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold
                )
                // Locale.US forces a dot as the decimal separator on any device locale. For
                // example, (12.9716, 77.5946) is shown as "12.971600, 77.594600".
                loc?.let {
                    Text(
                        "%.6f, %.6f".format(Locale.US, it.first, it.second),
                        color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium
                    )
                } ?: Text(
                    stringResource(R.string.no_location), color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium
                )
                Spacer(Modifier.height(4.dp))
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // If either location permission is already granted, the request dialog is
                    // skipped and the lookup starts at once.
                    OutlinedButton(
                        onClick = {
                            val granted = listOf(
                                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                            ).any { ContextCompat.checkSelfPermission(ctx, it) == PackageManager.PERMISSION_GRANTED }
                            if (granted) locate() else perm.launch(
                                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                            )
                        },
                        enabled = !locating,
                        modifier = Modifier.fillMaxWidth().height(48.dp), shape = RoundedCornerShape(14.dp),
                        contentPadding = PaddingValues(horizontal = 16.dp)
                    ) {
                        if (locating) CircularProgressIndicator(
                            Modifier.size(18.dp), strokeWidth = 2.dp
                        ) else Icon(Icons.Filled.MyLocation, null, Modifier.size(20.dp))
                        Spacer(Modifier.width(8.dp))
                        Text(
                            stringResource(if (locating) R.string.location_getting else R.string.get_location),
                            style = MaterialTheme.typography.bodyLarge,
                            maxLines = 1, overflow = TextOverflow.Ellipsis
                        )
                    }
                    // The maps button exists only while a location is set.
                    loc?.let { l ->
                        OutlinedButton(
                            onClick = {
                                runCatching {
                                    // The coordinates go both into the geo path and into q, so the
                                    // maps app drops a pin there. Doubles are printed by toString,
                                    // for example "geo:12.97,77.59?q=12.97,77.59".
                                    val uri = Uri.parse("geo:${l.first},${l.second}?q=${l.first},${l.second}")
                                    // runCatching absorbs the exception thrown when no installed
                                    // app handles a geo URI, so the tap then does nothing.
                                    ctx.startActivity(Intent(Intent.ACTION_VIEW, uri))
                                }
                            },
                            modifier = Modifier.fillMaxWidth().height(48.dp), shape = RoundedCornerShape(14.dp),
                            contentPadding = PaddingValues(horizontal = 16.dp)
                        ) {
                            Icon(Icons.Filled.Map, null, Modifier.size(20.dp))
                            Spacer(Modifier.width(8.dp))
                            Text(
                                stringResource(R.string.open_in_maps), style = MaterialTheme.typography.bodyLarge,
                                maxLines = 1
                            )
                        }
                    }
                }
            }

            // — feature settings (owner only) —
            if (g.prefs.isOwner) ShopFeatureSettings(g)

            ErrorText(error)
            msg?.let { Text(it, color = Sk.jama, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyLarge) }
            // single save: photo + address + location
            Button(
                onClick = {
                    busy = true; error = null; msg = null
                    scope.launch {
                        // Sends the current address text, the location (possibly null) and the
                        // picked file (possibly null).
                        runCatching {
                            g.repo.saveShop(address, loc, newPhoto)
                        }.onSuccess {
                            // After a successful upload, the temporary file is removed and the
                            // state is cleared, so the image falls back to the stored URL.
                            newPhoto?.delete()
                            newPhoto = null
                            msg = savedMsg
                            // Due-today data is refreshed for the current language once the save
                            // has succeeded.
                            g.repo.refreshDueToday(lang)
                        }.onFailure { error = SyncEngine.friendly(it, offline) }
                        // Runs after either branch, so the Save button is enabled again.
                        busy = false
                    }
                },
                enabled = !busy, modifier = Modifier.fillMaxWidth().height(52.dp),
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Sk.jama, contentColor = Color.White)
            ) { Text(stringResource(R.string.save), style = MaterialTheme.typography.titleMedium) }
        }
    }
}

// "lat, lng" -> pair, or null unless exactly two numbers parse.
private fun parseLoc(s: String): Pair<Double, Double>? {
    // Splits on every comma and drops pieces that are not numbers. "12.5, 77.25" gives (12.5,
    // 77.25). An empty string gives one empty piece and then no numbers, so null. "1,2,3" gives
    // three numbers, so null. "x, 1, 2" still gives (1.0, 2.0).
    val p = s.split(",").mapNotNull { it.trim().toDoubleOrNull() }
    return if (p.size == 2) p[0] to p[1] else null
}

// One fresh fix from the enabled providers (20 s limit), falling back to the newest last-known fix.
private suspend fun currentLocation(ctx: Context): Location? {
    // Only enabled providers are kept. If the enabled check throws, that provider counts as
    // disabled.
    val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
        .filter { runCatching { lm.isProviderEnabled(it) }.getOrDefault(false) }
    // A lambda, so last-known fixes are read only when needed. It picks the newest one across the
    // enabled providers by time.
    val last = {
        providers.mapNotNull { runCatching { lm.getLastKnownLocation(it) }.getOrNull() }.maxByOrNull { it.time }
    }
    // With no enabled provider there is nothing to wait for, so the last-known fix (or null) is
    // returned at once.
    if (providers.isEmpty()) return last()
    // Gives up after 20 seconds and yields null. Cancelling the inner coroutine runs its
    // cancellation handlers, which release the request.
    val fresh = withTimeoutOrNull(20_000L) {
        suspendCancellableCoroutine<Location?> { cont ->
            // Network only when GPS is off.
            val provider = if (LocationManager.NETWORK_PROVIDER in providers && LocationManager.GPS_PROVIDER !in providers)
                LocationManager.NETWORK_PROVIDER else LocationManager.GPS_PROVIDER
            try {
                // From API 30, getCurrentLocation delivers one result, possibly null, on the main
                // executor. Cancelling the signal stops the request.
                if (Build.VERSION.SDK_INT >= 30) {
                    val signal = CancellationSignal()
                    cont.invokeOnCancellation { signal.cancel() }
                    lm.getCurrentLocation(provider, signal, ContextCompat.getMainExecutor(ctx)) {
                        // The isActive check stops a resume after the timeout has already
                        // cancelled the continuation.
                        if (cont.isActive) cont.resume(it)
                    }
                } else {
                    // Before API 30, a single update is requested on the main looper. The listener
                    // is removed if the wait is cancelled.
                    val listener = object : LocationListener {
                        override fun onLocationChanged(location: Location) {
                            if (cont.isActive) cont.resume(location)
                        }
                    }
                    cont.invokeOnCancellation { lm.removeUpdates(listener) }
                    lm.requestSingleUpdate(provider, listener, Looper.getMainLooper())
                }
            } catch (e: Exception) {
                // Any exception from the request, such as a missing permission, resumes with null,
                // so the last-known fallback is used.
                if (cont.isActive) cont.resume(null)
            }
        }
    }
    // A timeout, a null callback or a failed request all end here and return the newest last-known
    // fix instead.
    return fresh ?: last()
}
