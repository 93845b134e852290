/*
 * The launcher activity: shows AppRoot in the chosen app language, and feeds the card readers that
 * reach an activity into the card bus: NFC tags while in front, and the key bursts of a USB
 * keyboard-wedge reader.
 */
package tech.jaldaza.smartkhata

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import tech.jaldaza.smartkhata.core.CardInput
import tech.jaldaza.smartkhata.core.Uid
import tech.jaldaza.smartkhata.input.HidBurst
import tech.jaldaza.smartkhata.lang.Languages
import tech.jaldaza.smartkhata.ui.AppRoot

/**
 * Language, NFC and keyboard-wedge input for the main screen, all of it fed into the Graph that
 * App builds on first use.
 */
class MainActivity : ComponentActivity() {
    /**
     * Read through the App on every access, so the activity holds no Graph reference of its own.
     */
    private val graph get() = (application as App).graph
    /**
     * Fed every key-down that has a character, and each Enter, by dispatchKeyEvent below; enter
     * gives the burst's text or null.
     */
    private val hid = HidBurst()

    override fun attachBaseContext(base: Context) {
        // This runs before the activity has its own resources, so the language is read through the
        // base context's App, which may build the Graph at this point. A null code keeps the
        // system locale; any other code wraps base in a context that uses that language's locale.
        val code = (base.applicationContext as App).graph.prefs.language
        val conf = Configuration(base.resources.configuration).apply { setLocale(Languages.byCode(code).ttsLocale) }
        super.attachBaseContext(if (code == null) base else base.createConfigurationContext(conf))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // The callback recreates the activity, which runs attachBaseContext again, so a language
        // changed inside the UI takes effect.
        setContent { AppRoot(graph) { recreate() } }
        // A tag that started or restarted the activity arrives in its intent, not through reader
        // mode.
        nfcIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        nfcIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        // Reader mode is on only between onResume and onPause. It covers NFC-A, B, F and V, skips
        // the NDEF check and publishes every tag it sees.
        NfcAdapter.getDefaultAdapter(this)?.enableReaderMode(this, { tag -> nfc(tag.id) },
            NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_NFC_B or NfcAdapter.FLAG_READER_NFC_F or
                NfcAdapter.FLAG_READER_NFC_V or NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK, null)
    }

    override fun onPause() {
        NfcAdapter.getDefaultAdapter(this)?.disableReaderMode(this)
        super.onPause()
    }

    private fun nfcIntent(intent: Intent?) {
        @Suppress("DEPRECATION")
        nfc(intent?.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG)?.id ?: return)
    }

    private fun nfc(id: ByteArray?) {
        // Null or empty ids are dropped; any other id goes to the card bus as an NFC read.
        if (id != null && id.isNotEmpty()) graph.cards.publish(CardInput.Rfid(Uid.fromBytes(id), "nfc"))
    }

    /** A keyboard-wedge reader types the card fast and ends with Enter; people type slower. */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {
            if (event.keyCode == KeyEvent.KEYCODE_ENTER) {
                // Enter consumes the event only when the burst yields card input. Otherwise it
                // continues to the normal dispatch, as character keys always do, so a focused text
                // field still gets the keys.
                val input = hid.enter(event.eventTime)?.let { CardInput.from(it, "usb") }
                if (input != null) { graph.cards.publish(input); return true }
            } else if (event.unicodeChar != 0) hid.char(event.unicodeChar.toChar(), event.eventTime)
        }
        return super.dispatchKeyEvent(event)
    }
}
