/*
 * Routes the whole app through first-run and sign-in gates, then into the main navigation graph.
 * AppRoot picks a single screen from the saved language, the login session, the restore flag and
 * the owner PIN state, and it moves on only when the callback of the screen on show changes local
 * state or preferences. MainNav holds the NavHost, collects card results from the reader into a
 * dialog and puts owner-only routes behind a PIN prompt. A lock overlay is drawn on top while the
 * shared appLocked flag is true. goHome lets the entry flow return to the start destination.
 */
package tech.jaldaza.smartkhata.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import tech.jaldaza.smartkhata.Graph
import tech.jaldaza.smartkhata.core.CardInput
import tech.jaldaza.smartkhata.data.CardResult
import tech.jaldaza.smartkhata.face.FaceScanScreen
import tech.jaldaza.smartkhata.ui.screens.CardQrScreen
import tech.jaldaza.smartkhata.ui.screens.CardResultDialog
import tech.jaldaza.smartkhata.ui.screens.CatalogScreen
import tech.jaldaza.smartkhata.ui.screens.CustomerDetailScreen
import tech.jaldaza.smartkhata.ui.screens.CustomersScreen
import tech.jaldaza.smartkhata.ui.screens.DevicesScreen
import tech.jaldaza.smartkhata.ui.screens.DisputesScreen
import tech.jaldaza.smartkhata.ui.screens.EntryScreen
import tech.jaldaza.smartkhata.ui.screens.HomeScreen
import tech.jaldaza.smartkhata.ui.screens.InboxScreen
import tech.jaldaza.smartkhata.ui.screens.LanguageScreen
import tech.jaldaza.smartkhata.ui.screens.LoginFlow
import tech.jaldaza.smartkhata.ui.screens.NewCustomerScreen
import tech.jaldaza.smartkhata.ui.screens.OwnerMenuScreen
import tech.jaldaza.smartkhata.ui.screens.PinGate
import tech.jaldaza.smartkhata.ui.screens.PinSetupScreen
import tech.jaldaza.smartkhata.ui.screens.ReaderStatusScreen
import tech.jaldaza.smartkhata.ui.screens.RemindersScreen
import tech.jaldaza.smartkhata.ui.screens.ReportsScreen
import tech.jaldaza.smartkhata.ui.screens.ScanScreen
import tech.jaldaza.smartkhata.ui.screens.SettingsScreen
import tech.jaldaza.smartkhata.ui.screens.ShopProfileScreen
import tech.jaldaza.smartkhata.ui.screens.StaffScreen
import tech.jaldaza.smartkhata.ui.screens.TopDuesScreen

/** Whole app router: language -> login -> (owner PIN setup) -> main */
@Composable
fun AppRoot(g: Graph, onLanguageChanged: (String) -> Unit) {
    // Keep the screen on while the app is in the foreground.
    val view = LocalView.current
    // Keyed on Unit, this runs once when AppRoot enters composition, and onDispose clears the flag
    // when AppRoot leaves it.
    DisposableEffect(Unit) {
        view.keepScreenOn = true
        onDispose { view.keepScreenOn = false }
    }
    // Held as local Compose state and seeded from prefs, so writing it from the language callbacks
    // recomposes AppRoot at once instead of waiting for a preference reread.
    var lang by remember { mutableStateOf(g.prefs.language) }
    // Both flows feed the when below, and a change in either also recreates the remembered ready
    // value, because they are its remember keys.
    val loggedIn by g.prefs.session.collectAsState()
    val restored by g.prefs.restored.collectAsState()
    // Only the owner has to set a PIN before entering; staff phones go straight in.
    var ready by remember(loggedIn, restored) { mutableStateOf(g.prefs.restoreDone && (g.prefs.hasPin || !g.prefs.isOwner)) }
    // Branch order matters: language comes first, then login until both the session and the
    // restore are done, then PIN setup only when ready is false. For example, an owner with no PIN
    // after login sees PinSetupScreen, while a staff phone gets ready = true and goes to MainNav.
    SkTheme {
        when {
            lang == null -> LanguageScreen { code ->
                g.prefs.language = code; g.configureVoice(); lang = code; onLanguageChanged(code)
            }
            // Live updates start on the app scope only after login completes, and ready is
            // computed here with the same rule as its initial value.
            !loggedIn || !restored -> LoginFlow(g) { g.live.start(g.scope); ready = (g.prefs.hasPin || !g.prefs.isOwner) }
            !ready -> PinSetupScreen { pin ->
                g.prefs.setPin(pin)
                // Marking the owner unlocked right after setup means the first ownerOpen call goes
                // straight through without a second PIN prompt.
                g.prefs.ownerUnlocked = true          // set it + you're in
                g.appLocked.value = false
                ready = true
            }
            else -> MainNav(g) { code -> lang = code; onLanguageChanged(code) }
        }
    }
}

/**
 * Central gate for every owner-only entry point. If a PIN is set and the
 * owner isn't unlocked, ask for the PIN first and defer the navigation to
 * [target]. Installs without a PIN just navigate, and an already-unlocked
 * session navigates straight.
 */
fun ownerOpen(g: Graph, nav: NavHostController, pinFor: MutableState<String?>, target: String) {
    if (g.prefs.hasPin && !g.prefs.ownerUnlocked) pinFor.value = target else nav.navigate(target)
}

/**
 * Brings the stack back to the start destination, and if the graph or its start id is not
 * available yet, it just returns.
 */
private fun goHome(nav: NavHostController) {
    val start = runCatching { nav.graph.findStartDestination().id }.getOrNull() ?: return
    if (nav.currentDestination?.id == start) return          // already home
    // popBackStack returns false when the start destination is not on the back stack, and
    // runCatching also turns any exception into false.
    val ok = runCatching { nav.popBackStack(start, inclusive = false) }.getOrDefault(false)
    // As a fallback, it navigates to "home" and pops everything above the start, and
    // launchSingleTop keeps a second home entry from being added.
    if (!ok && nav.currentDestination?.id != start) {
        runCatching { nav.navigate("home") { popUpTo(start) { inclusive = false }; launchSingleTop = true } }
    }
}

@Composable
private fun MainNav(g: Graph, onLanguageChanged: (String) -> Unit) {
    val nav = rememberNavController()
    val scope = rememberCoroutineScope()
    val route = nav.currentBackStackEntryAsState().value?.destination?.route

    // A non-null value shows CardResultDialog, and a newer card read replaces the one already on
    // show.
    val cardMessage = remember { mutableStateOf<CardResult?>(null) }
    // A non-null target opens the owner PinGate, and the navigation to it is deferred until the
    // PIN is accepted.
    val pinFor = remember { mutableStateOf<String?>(null) }   // ownerOpen target after a PIN check
    // This flag is shared through the Graph, and writes elsewhere bring up the full-screen lock
    // gate drawn at the end of this function.
    val appLocked by g.appLocked.collectAsState()
    val ctxRoot = LocalContext.current
    // Keyed on Unit, the collector lives as long as MainNav is composed and is cancelled when
    // login or language gates replace it.
    LaunchedEffect(Unit) {
        // Card taps from every reader open the customer, or show their result in the dialog below.
        val handle: suspend (CardInput) -> Unit = { input ->
            handleCardInput(input, nav, g, ctxRoot, pinFor, cardMessage)
        }
        // collect suspends here until the flow completes or the effect is cancelled.
        coroutineScope {
            pumpCardInputs(g, handle)
        }
    }

    // The owner gate, bound to this screen's controller and PIN prompt.
    fun ownerOpen(target: String) = ownerOpen(g, nav, pinFor, target)

    // The string "home" must match the fallback route that goHome navigates to.
    NavHost(nav, startDestination = "home") {
        // Non-owners who tap the owner or new-customer actions are sent to settings instead of any
        // owner-only screen.
        composable("home") { HomeScreen(g,
            openOwner = { if (g.prefs.isOwner) ownerOpen("owner") else nav.navigate("settings") },
            openFace = { nav.navigate("face") },
            openAdd = { if (g.prefs.isOwner) ownerOpen(Routes.new(null)) else nav.navigate("settings") }) }
        // Optional arguments use sentinels: -1 for amount, "" for type and card, false for the
        // flags. An amount of 0 or -1 becomes null. card = "pending" turns on autoConfirm but
        // gives no card id, while any other non-empty card value turns on both.
        composable(
            "entry/{key}?amount={amount}&type={type}&card={card}&voice={voice}&face={face}&manual={manual}",
            arguments = listOf(navArgument("key") { type = NavType.StringType }, navArgument("amount") { type = NavType.LongType; defaultValue = -1L },
                navArgument("type") { type = NavType.StringType; defaultValue = "" }, navArgument("card") { type = NavType.StringType; defaultValue = "" },
                navArgument("voice") { type = NavType.BoolType; defaultValue = false }, navArgument("face") { type = NavType.BoolType; defaultValue = false },
                navArgument("manual") { type = NavType.BoolType; defaultValue = false })
        ) { e ->
            val card = e.arguments!!.getString("card").orEmpty()
            // key is a required path segment, so the !! assumes every route built for it includes
            // one.
            EntryScreen(g, e.arguments!!.getString("key")!!,
                amount = e.arguments!!.getLong("amount").takeIf { it > 0 },
                entryType = e.arguments!!.getString("type")?.takeIf { it.isNotEmpty() },
                autoConfirm = card.isNotEmpty(), scannedCardId = card.takeIf { it.isNotEmpty() && it != "pending" },
                voiceEntry = e.arguments!!.getBoolean("voice"), faceEntry = e.arguments!!.getBoolean("face"),
                manualEntry = e.arguments!!.getBoolean("manual"),
                onDone = { goHome(nav) },
                onOpenScan = { k -> nav.navigate(Routes.entry(k, voice = true)) { popUpTo("home") } })
        }
        composable("scan") { ScanScreen(g, { nav.popBackStack() }) }
        // popUpTo("home") drops the face screen, so Back from the entry returns home, and
        // runCatching ignores a navigate that fails.
        composable("face") { FaceScanScreen(g, { nav.popBackStack() },
            onIdentified = { k -> runCatching { nav.navigate(Routes.entry(k, voice = true, face = true)) { popUpTo("home") } } }) }
        // An empty uid becomes null, so a manual open and a card-prefilled open share one route.
        composable("new?uid={uid}&voice={voice}",
            arguments = listOf(navArgument("uid") { type = NavType.StringType; defaultValue = "" },
                navArgument("voice") { type = NavType.BoolType; defaultValue = false })
        ) { e ->
            val uid = e.arguments?.getString("uid")?.ifEmpty { null }
            val voice = e.arguments?.getBoolean("voice") ?: false
            NewCustomerScreen(g, uid = uid, onBack = { nav.popBackStack() },
                onCreated = { nav.popBackStack("home", false) },
                voice = voice,
                // After saving, continue with the new customer's pending card entry (home stays intact)
                onCreatedByVoice = { k -> nav.navigate(Routes.entry(k, card = "pending", voice = true)) { popUpTo("home") } })
        }
        composable("qr/{key}") { e -> CardQrScreen(g, e.arguments!!.getString("key")!!, { nav.popBackStack() }) }
        // The owner menu passes a raw route string, and it is opened directly without another PIN
        // check, since the menu itself was gated.
        composable("owner") { OwnerMenuScreen(g, { nav.popBackStack() }, { nav.navigate(it) }) }
        // The customer route is built by substituting the key into the pattern string.
        composable("customers") { CustomersScreen(g, { nav.popBackStack() },
            { nav.navigate("customer/{key}".replace("{key}", it)) },
            { nav.navigate(Routes.entry(it, voice = true, manual = true)) },
            { nav.navigate(Routes.new(null)) }) }
        composable("customer/{key}") { e ->
            val key = e.arguments!!.getString("key")!!
            CustomerDetailScreen(g, key, { nav.popBackStack() },
                onShowQr = { nav.navigate("qr/{key}".replace("{key}", key)) },
                onOpenScan = { nav.navigate(Routes.entry(key, voice = true, manual = true)) })
        }
        // These screens only need a back action, which pops one entry.
        composable("reports") { ReportsScreen(g) { nav.popBackStack() } }
        composable("reminders") { RemindersScreen(g) { nav.popBackStack() } }
        composable("reader") { ReaderStatusScreen(g) { nav.popBackStack() } }
        composable("staff") { StaffScreen(g) { nav.popBackStack() } }
        composable("devices") { DevicesScreen(g) { nav.popBackStack() } }
        // The language callback goes back up to AppRoot, which updates lang and reports the
        // change.
        composable("settings") { SettingsScreen(g, { nav.popBackStack() }, onLanguageChanged) }
        composable("shop") { ShopProfileScreen(g) { nav.popBackStack() } }
        composable("disputes") { DisputesScreen(g) { nav.popBackStack() } }
        composable("catalog") { CatalogScreen(g) { nav.popBackStack() } }
        // Opening a customer from top dues pushes its detail screen on top, so Back returns to the
        // list.
        composable("topdues") { TopDuesScreen(g, { nav.popBackStack() },
            onOpenCustomer = { nav.navigate("customer/{key}".replace("{key}", it)) }) }
        composable("inbox") { InboxScreen(g) { nav.popBackStack() } }
    }

    // Card-read result dialog. For the owner, "New customer" on an unknown uid opens register prefilled.
    cardMessage.value?.let { result ->
        CardResultDialog(g, result, onDismiss = { cardMessage.value = null },
            onRegister = { uid -> cardMessage.value = null; if (g.prefs.isOwner) ownerOpen(Routes.new(uid)) })
    }

    // Ask for the owner PIN before navigating to an owner area.
    pinFor.value?.let { target ->
        PinGate(g, onDismiss = { pinFor.value = null }, onUnlocked = {
            pinFor.value = null
            g.prefs.ownerUnlocked = true
            g.appLocked.value = false
            scope.launch { nav.navigate(target) }
        })
    }

    // While the app is locked, show the PIN gate unless an owner PIN dialog is already open.
    if (appLocked && pinFor.value == null) {
        // This gate cannot be dismissed, and unlocking it also marks the owner unlocked, so later
        // owner routes open without another prompt.
        PinGate(g, onDismiss = { /* no-op — cannot back out of the lock */ }, onUnlocked = {
            g.prefs.ownerUnlocked = true; g.appLocked.value = false
        }, dismissible = false)
    }
}
