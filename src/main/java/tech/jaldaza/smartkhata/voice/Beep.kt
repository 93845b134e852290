/*
 * Synthesises a two-tone beep as 16-bit mono PCM and plays it through a static AudioTrack. play
 * loads all samples into a new track and sets a marker on the last frame so the track releases
 * itself. It then swaps the track into the shared field and releases any earlier one.
 */
package tech.jaldaza.smartkhata.voice

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import kotlin.math.PI
import kotlin.math.sin

/** বিপ — 16 kHz PCM ছোট ডাবল টোন। */
object Beep {
    private const val RATE = 16_000

    private var track: AudioTrack? = null

    fun play() {
        try {
            val pcm = tone()
            val t = AudioTrack.Builder()
                .setAudioAttributes(AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
                .setAudioFormat(AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(RATE).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                .setTransferMode(AudioTrack.MODE_STATIC)
                .setBufferSizeInBytes(pcm.size).build()
            // MODE_STATIC plays only preloaded data, so the whole buffer is written first. The
            // buffer is 6400 + 2240 + 7040 = 15680 bytes, or 7840 mono frames, so the marker lands
            // on frame 7839.
            t.write(pcm, 0, pcm.size); t.setVolume(1f)
            // শেষ ফ্রেমে পৌঁছালে ট্র্যাক নিজেই release হয়।
            t.setNotificationMarkerPosition(pcm.size / 2 - 1)
            t.setPlaybackPositionUpdateListener(object : AudioTrack.OnPlaybackPositionUpdateListener {
                override fun onMarkerReached(done: AudioTrack) = release(done)
                override fun onPeriodicNotification(done: AudioTrack) {}
            })
            // আগেরটা থাকলে release করে পাল্টাই — একাধিক বিপের বাফার জমে না।
            val old = track; track = t
            // The field already holds t, so release sees a mismatch and leaves it alone.
            old?.let { release(it) }
            t.play()
        } catch (_: Throwable) { track = null }
    }

    private fun release(t: AudioTrack) {
        // The field is cleared only if it still holds t, so a marker from an older track cannot
        // drop a newer beep.
        if (track === t) track = null
        try { t.stop() } catch (_: Throwable) {}
        try { t.release() } catch (_: Throwable) {}
    }

    // ─── PCM synthesis ───────────────────────────────────────────────────────

    private fun tone(): ByteArray {
        val a = beep(988.0, 200)
        // 16000 * 70 / 1000 = 1120 silent samples, which is 2240 zero bytes.
        val gap = ByteArray(RATE * 70 / 1000 * 2) // ~70ms নীরব
        val b = beep(1319.0, 220)
        return a + gap + b
    }

    /** 16-bit little-endian mono PCM। */
    private fun beep(hz: Double, ms: Int): ByteArray {
        // For example, 200 ms gives 3200 samples, which is 6400 bytes.
        val n = ms * RATE / 1000
        val out = ByteArray(n * 2)
        val amp = 30000.0
        for (i in 0 until n) {
            // 5ms ফেড-ইন, 25ms ফেড-আউট।
            val env = when {
                // The fade-in covers 80 samples, so sample 40 gets 0.5.
                i < RATE * 5 / 1000 -> i / (RATE * 5.0 / 1000)
                // The fade-out covers the last 400 samples. With n = 3200, sample 3000 gets 200 /
                // 400 = 0.5.
                i > n - RATE * 25 / 1000 -> (n - i) / (RATE * 25.0 / 1000)
                else -> 1.0
            }.coerceIn(0.0, 1.0)
            val s = (sin(2 * PI * hz * i / RATE) * amp * env).toInt().coerceIn(-32767, 32767)
            // Low byte first, then high byte. Two's complement keeps negative samples correct.
            out[i * 2] = (s and 0xFF).toByte()
            out[i * 2 + 1] = (s shr 8 and 0xFF).toByte()
        }
        return out
    }
}
