/*
 * The app's photo files. Server photos are cached by URL under the cache folder so they show
 * offline; download fills that cache with the app's HTTP client (so the session header goes
 * along), and adopt copies a just-uploaded local file in under its new URL. Picked and captured
 * pictures are made into a JPEG of at most MAX_SIDE pixels in the files folder by prepare, and wait
 * there until they are uploaded.
 */
package tech.jaldaza.smartkhata.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

object Photos {
    private const val MAX_SIDE = 1280

    private fun cacheDir(ctx: Context) = File(ctx.cacheDir, "photos").apply { mkdirs() }

    /** The cache file for [url]; it may not exist yet. */
    fun cached(ctx: Context, url: String): File {
        val h = MessageDigest.getInstance("SHA-1").digest(url.toByteArray()).joinToString("") { "%02x".format(it) }
        return File(cacheDir(ctx), "$h.jpg")
    }

    /** Fetches [url] into the cache unless it is there already. False when it could not be had. */
    suspend fun download(ctx: Context, http: OkHttpClient, url: String): Boolean = withContext(Dispatchers.IO) {
        val f = cached(ctx, url)
        if (f.exists() && f.length() > 0) return@withContext true
        runCatching {
            http.newCall(Request.Builder().url(url).build()).execute().use { r ->
                if (!r.isSuccessful) return@use false
                val tmp = File(f.path + ".part")
                tmp.outputStream().use { out -> r.body!!.byteStream().copyTo(out) }
                tmp.renameTo(f)
            }
        }.getOrDefault(false)
    }

    /** Keeps a copy of the local [file] as the cached photo of [url]. */
    fun adopt(ctx: Context, url: String, file: File) {
        if (url.isEmpty() || !file.exists()) return
        runCatching { file.copyTo(cached(ctx, url), overwrite = true) }
    }

    /** Drops every cached and waiting photo (logout, shop switch). */
    fun clear(ctx: Context) {
        cacheDir(ctx).deleteRecursively()
        File(ctx.filesDir, "photos").deleteRecursively()
        File(ctx.cacheDir, "camera").deleteRecursively()
    }

    /** A fresh file for the camera to write into (shared through the app's FileProvider). */
    fun newCaptureFile(ctx: Context): File =
        File(File(ctx.cacheDir, "camera").apply { mkdirs() }, "cap_${System.currentTimeMillis()}.jpg")

    /** Reads the picture at [uri] and saves it as a scaled-down JPEG; null when it cannot be read. */
    suspend fun prepare(ctx: Context, uri: Uri): File? = withContext(Dispatchers.IO) {
        runCatching {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
            var sample = 1
            while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MAX_SIDE) sample *= 2
            val bmp = ctx.contentResolver.openInputStream(uri)?.use {
                BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
            } ?: return@runCatching null
            val scale = MAX_SIDE.toFloat() / maxOf(bmp.width, bmp.height)
            val out = if (scale < 1f) Bitmap.createScaledBitmap(bmp, (bmp.width * scale).toInt(), (bmp.height * scale).toInt(), true) else bmp
            val f = File(File(ctx.filesDir, "photos").apply { mkdirs() }, "p_${System.currentTimeMillis()}.jpg")
            f.outputStream().use { out.compress(Bitmap.CompressFormat.JPEG, 85, it) }
            f
        }.getOrNull()
    }
}
