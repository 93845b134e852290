/*
 * Started by the system for an NFC tag while background card scan is on (CardScanService switches
 * this component on and off): puts the tag's id on the card bus as an NFC read, then finishes.
 */
package tech.jaldaza.smartkhata

import android.app.Activity
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Bundle
import tech.jaldaza.smartkhata.core.CardInput
import tech.jaldaza.smartkhata.core.Uid

class NfcLaunch : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        @Suppress("DEPRECATION")
        val tag = intent?.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG)
        val id = tag?.id ?: intent?.getByteArrayExtra(NfcAdapter.EXTRA_ID)
        if (id != null && id.isNotEmpty()) {
            (application as App).graph.cards.publish(CardInput.Rfid(Uid.fromBytes(id), "nfc"))
        }
        finish()
    }
}
