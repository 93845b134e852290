/*
 * Keeps an append-only text log under the app's files directory, fed by caught errors, diagnostic
 * notes and uncaught crashes. install sets the directory and wraps the default exception handler.
 * Until a directory is set, writes are silently dropped, though log can set it from a context.
 * Every entry goes through one synchronized method that trims the file before appending. share
 * copies the log into the cache for the share sheet.
 */
package tech.jaldaza.smartkhata.core

import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.content.FileProvider
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.system.exitProcess

/**
 * A persistent on-device crash/error log.
 *
 * The logging entry points ([log], [note] and the crash handler) swallow their own write
 * failures. [install] wraps the JVM default exception handler so uncaught crashes are
 * written to disk before the process dies.
 */
object CrashLog {
    private const val TAG = "SmartKhata"
    /**
     * The check is on bytes and the cut is on characters: a 300KB file keeps its last 131072
     * characters before the next entry is appended.
     */
    private const val MAX = 256 * 1024 // once the file exceeds 256KB, keep only the newest half

    @Volatile private var dir: File? = null
    @Volatile var version: String = ""

    fun install(ctx: Context, appVersion: String) {
        val d = File(ctx.filesDir, "logs").apply { mkdirs() }
        dir = d
        version = appVersion
        // Captured before replacing it, so crashes still reach the earlier handler after logging.
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            try { write("CRASH", "thread=${t.name}", e) } catch (_: Throwable) {}
            // With no earlier handler, the process is killed directly so it does not linger after
            // the crash.
            if (prev != null) prev.uncaughtException(t, e)
            else { android.os.Process.killProcess(android.os.Process.myPid()); exitProcess(10) }
        }
    }

    fun file(ctx: Context): File = File(File(ctx.filesDir, "logs"), "crash.txt")

    /** Log a caught, recovered-from error (doesn't terminate the app). Never throws. */
    fun log(ctx: Context?, where: String, e: Throwable) {
        Log.w(TAG, where, e)
        // Lets errors logged before install still reach disk when a context is supplied.
        if (dir == null && ctx != null) dir = File(ctx.filesDir, "logs").apply { mkdirs() }
        try { write("ERROR", where, e) } catch (_: Throwable) {}
    }

    /** Record a non-fatal state/diagnostic line. */
    fun note(where: String, msg: String) {
        Log.i(TAG, "$where: $msg")
        try { write("INFO", "$where: $msg", null) } catch (_: Throwable) {}
    }

    /**
     * Synchronized so concurrent writers cannot interleave entries or race the trim.
     */
    @Synchronized
    private fun write(kind: String, where: String, e: Throwable?) {
        val d = dir ?: return
        val f = File(d, "crash.txt")
        if (f.length() > MAX) {
            val keep = f.readText().takeLast(MAX / 2)
            f.writeText(keep)
        }
        val sw = StringWriter()
        // For notes e is null, so the entry holds only its header and where line.
        e?.printStackTrace(PrintWriter(sw))
        val ts = SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US).format(Date())
        f.appendText(
            "==== $kind $ts app=$version android=${Build.VERSION.SDK_INT} " +
                "${Build.MANUFACTURER} ${Build.MODEL}\n" +
                "$where\n$sw\n"
        )
    }

    /** Full log contents, or an empty string if there is no log file. */
    fun read(ctx: Context): String = file(ctx).takeIf { it.exists() }?.readText().orEmpty()

    fun clear(ctx: Context) { file(ctx).delete() }

    /** Hand the log to the OS share sheet so it can be pulled off the device. */
    fun share(ctx: Context) {
        val f = File(File(ctx.cacheDir, "share").apply { mkdirs() }, "smartkhata-crash-log.txt")
        f.writeText(read(ctx).ifEmpty { "(empty)" })
        // The authority is the package name plus .files, and getUriForFile throws if no provider
        // with that authority covers the cache share path.
        val uri = FileProvider.getUriForFile(ctx, ctx.packageName + ".files", f)
        val send = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .putExtra(Intent.EXTRA_SUBJECT, "SmartKhata crash log")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        ctx.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
