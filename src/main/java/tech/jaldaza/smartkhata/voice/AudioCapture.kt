/*
 * Records one push-to-talk voice turn on the IO dispatcher and returns either an uploadable clip
 * or a failure reason. The AudioRecord path runs first, and it gives back null only when that
 * recorder cannot be opened or a read throws, which sends control to the MediaRecorder AAC path.
 * Both loops feed a peak level about every 100 ms into a SpeechGate. The gate's done, meterDead,
 * heardSpeech and state values decide when capture stops and whether the result counts as speech.
 * The level flow is driven during capture and reset to 0 in each finally block, and lastInfo is
 * written once each loop ends.
 */
package tech.jaldaza.smartkhata.voice

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Build
import android.os.SystemClock
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import tech.jaldaza.smartkhata.core.CrashLog
import tech.jaldaza.smartkhata.core.SpeechGate

/**
 * Push-to-talk voice capture.
 *
 * A turn is first recorded as raw 16 kHz mono PCM through [AudioRecord] and
 * shipped as WAV. If that recorder cannot be opened, capture falls back to
 * [MediaRecorder] writing AAC. Both paths feed their levels into [SpeechGate],
 * which decides when the turn ends, and both stop by wall clock at most 2 s
 * past the requested ceiling.
 */
class AudioCapture(private val context: Context) {

    /** Live input level 0..1. */
    private val _level = MutableStateFlow(0f)
    /**
     * Values are a peak divided by 12000 and clamped, so any peak at or above 12000 shows as 1.
     */
    val level: StateFlow<Float> = _level

    /** Human-readable detail of the last capture, for the crash log. */
    @Volatile var lastInfo: String = ""
        private set

    /** Result: either a clip to upload, or why capture failed. */
    class Clip(val bytes: ByteArray, val mime: String, val durationMs: Long)
    /**
     * ERROR is only produced by the AAC path, when its recorder fails to configure or start.
     */
    enum class Fail { NO_SPEECH, NO_PERMISSION, ERROR, METER_DEAD }

    /**
     * Records one push-to-talk turn. Suspends until capture finishes or fails.
     * [silenceMs] = silence that ends the turn; [maxMs] = ceiling, also
     * enforced by wall clock.
     */
    suspend fun record(silenceMs: Long, maxMs: Long = 15_000L): Pair<Clip?, Fail?> =
        withContext(Dispatchers.IO) {
            // The elvis falls back only on a null result; a WAV-path permission failure is a
            // non-null Pair and is returned without trying AAC.
            recordWav(silenceMs, maxMs) ?: recordAac(silenceMs, maxMs)
        }

    // ------------------------------------------------------------------
    // WAV path: raw PCM from AudioRecord, gated by SpeechGate. Returns null
    // when the recorder cannot be used so the caller can fall back to AAC.
    // ------------------------------------------------------------------
    @Suppress("DEPRECATION")
    @SuppressLint("MissingPermission")
    private suspend fun recordWav(silenceMs: Long, maxMs: Long): Pair<Clip?, Fail?>? {
        // The size is in bytes, and a non-positive value means the format cannot be recorded, so
        // the AAC fallback is used.
        val minBuf = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        if (minBuf <= 0) return null
        val rec = try {
            AudioRecord(
                MediaRecorder.AudioSource.VOICE_RECOGNITION, RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, minBuf * 2,
            )
        } catch (sec: SecurityException) { return null to Fail.NO_PERMISSION }
        catch (e: Exception) { CrashLog.note("audio", "wav open failed: ${e.javaClass.simpleName}"); return null }
        // The constructor can return without throwing yet leave the recorder uninitialized; it is
        // released here and the AAC path takes over.
        if (rec.state != AudioRecord.STATE_INITIALIZED) {
            runCatching { rec.release() }
            return null
        }

        val pcm = ByteArrayOutputStream()
        // Reads use at least 6400 bytes, which is 3200 samples or 200 ms at 16 kHz 16-bit.
        val read = ByteArray(minBuf.coerceAtLeast(6400))
        val gate = SpeechGate(silenceMs, TAIL_MS, maxMs, maxSpeechMs = MAX_SPEECH_MS)

        val t0 = SystemClock.elapsedRealtime()
        var sampledSamples = 0
        // Byte offset in pcm where the gate first switched to SPEAKING; -1 means speech never
        // started.
        var speechStartedAtByte = -1
        var meterPeak = 0
        var meterDead = false
        try {
            rec.startRecording()
            // Size is checked before each write, so the buffer can end up to one read block past
            // MAX_PCM. The wall clock is checked before each read, empty reads included.
            while (!gate.done && pcm.size() < MAX_PCM && SystemClock.elapsedRealtime() - t0 <= maxMs + 2000L) {
                val n = rec.read(read, 0, read.size)
                if (n <= 0) { delay(20); continue }
                pcm.write(read, 0, n)
                // Track the 16-bit peak over each 100 ms window; the gate is
                // fed that window peak.
                val blockPeak = peak16(read, n)
                meterPeak = maxOf(meterPeak, blockPeak)
                // Two bytes per mono 16-bit sample, so a 6400-byte read adds 3200 samples.
                sampledSamples += n / 2  // samples this block
                // One read can span several 100 ms windows. A 3200-sample block feeds the gate
                // twice with the same meterPeak, and any remainder carries over to the next read.
                while (sampledSamples >= 1600 && !gate.done) {        // ≈ 100 ms @16 kHz
                    val stateBefore = gate.state
                    gate.feed(meterPeak)
                    // The offset recorded is the end of the block that triggered SPEAKING, not the
                    // exact sample where speech began.
                    if (speechStartedAtByte < 0 &&
                        stateBefore != SpeechGate.State.SPEAKING &&
                        gate.state == SpeechGate.State.SPEAKING
                    ) speechStartedAtByte = pcm.size()
                    sampledSamples -= 1600
                    // The meter shows this block's peak, not the accumulated window peak.
                    _level.value = (blockPeak / 12000f).coerceIn(0f, 1f)
                }
                // The peak is cleared once its windows have been fed, so the next window's peak
                // starts fresh.
                if (sampledSamples < 1600) meterPeak = 0
                // A dead meter is only trusted after the gate has taken at least 20 windows, about
                // 2 s.
                if (gate.meterDead && gate.samples >= 20) { meterDead = true; break }
            }
        } catch (sec: SecurityException) {
            runCatching { rec.release() }
            // Returns a Pair with a null clip rather than null, so record does not try the AAC
            // path.
            return null to Fail.NO_PERMISSION
        } catch (e: Exception) {
            CrashLog.note("audio", "wav read failed: ${e.javaClass.simpleName}")
            runCatching { rec.release() }
            return null
        } finally {
            // These run on every exit, including the returns above. Each call is wrapped so that
            // stopping or releasing an already released recorder cannot escape.
            runCatching { rec.stop() }
            runCatching { rec.release() }
            _level.value = 0f
        }

        val raw = pcm.toByteArray()
        lastInfo = "${gate.describe()} wav bytes=${raw.size} wall=${SystemClock.elapsedRealtime() - t0}ms"

        if (meterDead) return null to Fail.METER_DEAD
        // A turn is kept if speech was heard at some point, or if the gate was still in SPEAKING
        // when the loop stopped.
        if (!gate.heardSpeech && gate.state != SpeechGate.State.SPEAKING) return null to Fail.NO_SPEECH

        // Ship starting ~0.5s before the detected speech start, or from the
        // beginning if speech was never detected.
        val pre = 16000 // 0.5 s @ 16 kHz, 16-bit mono
        // For example, speech starting at byte 40000 ships from byte 24000, while a start at byte
        // 10000 clamps to 0.
        val startByte = if (speechStartedAtByte < 0) 0 else (speechStartedAtByte - pre).coerceAtLeast(0)
        val slice = if (startByte <= 0) raw else raw.copyOfRange(startByte, raw.size)
        // Cap the upload at 11 s.
        val cap = 11 * RATE * 2
        val shipped = if (slice.size > cap) slice.copyOf(cap) else slice
        // Fewer than 8000 bytes, which is 250 ms of audio, is treated as no speech.
        if (shipped.size < 8000) return null to Fail.NO_SPEECH
        val wav = wavBytes(shipped)
        // The duration comes from the gate's elapsed time, not from the length of the trimmed
        // audio.
        return Clip(wav, "audio/wav", gate.elapsedMs) to null
    }

    // ------------------------------------------------------------------
    // AAC fallback: MediaRecorder writing to the cache dir, with its
    // maxAmplitude polled into the gate.
    // ------------------------------------------------------------------
    private suspend fun recordAac(silenceMs: Long, maxMs: Long): Pair<Clip?, Fail?> {
        // The file name is fixed and the file is deleted first, so a previous turn's file is never
        // read back.
        val out = File(context.cacheDir, "turn.aac"); out.delete()
        // The constructor that takes a Context exists from API 31 (S); older releases use the
        // deprecated no-argument one.
        val rec = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            MediaRecorder(context) else @Suppress("DEPRECATION") MediaRecorder()
        try {
            rec.setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION)
            rec.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS)
            rec.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            rec.setAudioChannels(1)
            rec.setAudioSamplingRate(RATE)
            rec.setAudioEncodingBitRate(64000)
            // The recorder stops writing at maxMs on its own, while the loop below keeps polling
            // until the gate finishes or the wall-clock limit passes.
            rec.setMaxDuration(maxMs.toInt())
            rec.setOutputFile(out.absolutePath)
            rec.prepare()
            rec.start()
        } catch (_: SecurityException) {
            runCatching { rec.release() }
            return null to Fail.NO_PERMISSION
        } catch (e: Exception) {
            CrashLog.note("audio", "start failed: ${e.javaClass.simpleName}")
            runCatching { rec.release() }
            return null to Fail.ERROR
        }

        val gate = SpeechGate(silenceMs, TAIL_MS, maxMs, maxSpeechMs = MAX_SPEECH_MS)
        val t0 = SystemClock.elapsedRealtime()
        var meterDead = false
        // Poll every 100 ms for the gate and the level meter; stop at most 2 s
        // past [maxMs] by wall clock.
        try {
            // maxAmplitude reports the peak since the previous call, so this first read resets it
            // and the first fed value covers only the 100 ms that follows.
            runCatching { rec.maxAmplitude } // discard the first reading
            while (!gate.done) {
                delay(100)
                // A failed read counts as silence (0) for both the meter and the gate.
                val raw = runCatching { rec.maxAmplitude }.getOrDefault(0)
                _level.value = (raw / 12000f).coerceIn(0f, 1f)
                gate.feed(raw)
                if (gate.meterDead && gate.samples >= 20) { meterDead = true; break }
                if (SystemClock.elapsedRealtime() - t0 > maxMs + 2000L) break
            }
        } finally {
            runCatching { rec.stop() }; runCatching { rec.release() }
            _level.value = 0f
        }

        // -1 marks a missing output file.
        lastInfo = gate.describe() + " aac bytes=${if (out.exists()) out.length() else -1} wall=${SystemClock.elapsedRealtime() - t0}ms"
        if (meterDead) return null.also { out.delete() } to Fail.METER_DEAD
        if (!gate.heardSpeech && gate.state != SpeechGate.State.SPEAKING) return null.also { out.delete() } to Fail.NO_SPEECH
        val bytes = runCatching { out.readBytes() }.getOrNull()
        out.delete()
        // A file under 600 bytes, or one that could not be read, counts as no speech.
        if (bytes == null || bytes.size < 600) return null to Fail.NO_SPEECH
        return Clip(bytes, "audio/aac", gate.elapsedMs) to null
    }

    // ------------ helpers ------------
    /** Peak absolute value of the little-endian 16-bit samples in the first [n] bytes. */
    private fun peak16(buf: ByteArray, n: Int): Int {
        var p = 0
        var i = 0
        while (i + 1 < n) {
            // The high byte sign-extends through toInt, so s is already a signed sample. For
            // example, bytes 0x00 and 0xFF give -256, whose absolute value is 256.
            val s = (buf[i].toInt() and 0xff) or (buf[i + 1].toInt() shl 8)
            val v = if (s > 32767) s - 65536 else s
            // -32768 yields 32768, so the peak can exceed Short.MAX_VALUE by one.
            val a = if (v < 0) -v else v
            if (a > p) p = a
            i += 2
        }
        return p
    }

    /** Minimal 16-kHz mono 16-bit PCM WAV container around [pcm]. */
    private fun wavBytes(pcm: ByteArray): ByteArray {
        // The RIFF size field is the file length minus 8, which is 36 header bytes plus the data.
        val total = pcm.size + 36
        val header = ByteArray(44)
        fun ascii(s: String, at: Int) = s.toByteArray(Charsets.US_ASCII).copyInto(header, at)
        fun le16(v: Int, at: Int) { header[at] = (v and 0xff).toByte(); header[at + 1] = ((v shr 8) and 0xff).toByte() }
        // Little-endian 32-bit, written as the low 16 bits followed by the high 16 bits.
        fun le32(v: Int, at: Int) { le16(v, at); le16(v ushr 16, at + 2) }
        ascii("RIFF", 0); le32(total, 4); ascii("WAVE", 8)
        // fmt chunk size 16, format 1 (PCM), 1 channel, then the sample rate.
        ascii("fmt ", 12); le32(16, 16); le16(1, 20); le16(1, 22); le32(RATE, 24)
        // Byte rate 32000 (rate × 2 bytes), block align 2, 16 bits per sample.
        le32(RATE * 2, 28); le16(2, 32); le16(16, 34)
        ascii("data", 36); le32(pcm.size, 40)
        val out = ByteArray(44 + pcm.size); header.copyInto(out); pcm.copyInto(out, 44)
        return out
    }

    private companion object {
        const val RATE = 16_000
        /** Cap on raw PCM kept per turn: 15 s at 16 kHz, 16-bit mono. */
        const val MAX_PCM = 480_000
        const val TAIL_MS = 2400L
        /**
         * MAX_SPEECH_MS matches the 11 s upload cap applied to the WAV slice.
         */
        const val MAX_SPEECH_MS = 11_000L
    }
}
