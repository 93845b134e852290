/*
 * Sends sound to the loudspeaker by leaving call mode and turning speakerphone on. On Android S
 * and later it also picks the built-in speaker as the communication device. Any error is
 * swallowed, so a routing failure never reaches the caller.
 */
package tech.jaldaza.smartkhata.voice

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build

/**
 * কাউন্টার মোড অডিও: call-mode off ক'রে শব্দ speaker-এ পাঠাই।
 */
object CounterAudio {
    fun speaker(context: Context) {
        val am = context.applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        try {
            // কল-মোড বাদ, speaker চালু; SDK ≥ S-এ built-in speaker-কে communication device করি।
            am.mode = AudioManager.MODE_NORMAL
            @Suppress("DEPRECATION") am.isSpeakerphoneOn = true
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // If no built-in speaker is listed, no device is set.
                am.availableCommunicationDevices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }?.let { am.setCommunicationDevice(it) }
            }
        } catch (_: Throwable) {}
    }
}
