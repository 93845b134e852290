/*
 * The app's notifications: the channels (background scan, card taps, daily summary), the intent
 * that opens the app, a card-tap notice, and the daily summary that the live socket pushes.
 */
package tech.jaldaza.smartkhata.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import tech.jaldaza.smartkhata.R
import tech.jaldaza.smartkhata.net.DaySummary

object Notifier {
    /**
     * Unknown keys are ignored, so extra fields in a pushed message do not stop it decoding into
     * DaySummary.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * The builders below post to the channels by these same ids (sk_card, sk_summary), so renaming
     * an id here means renaming it there too.
     */
    fun channels(ctx: Context) {
        // Without a NotificationManager, no channel is made and nothing is reported.
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        nm.createNotificationChannel(NotificationChannel("sk_scan", ctx.getString(R.string.ch_scan), NotificationManager.IMPORTANCE_LOW))
        nm.createNotificationChannel(NotificationChannel("sk_card", ctx.getString(R.string.ch_card), NotificationManager.IMPORTANCE_HIGH))
        nm.createNotificationChannel(NotificationChannel("sk_summary", ctx.getString(R.string.ch_summary), NotificationManager.IMPORTANCE_DEFAULT))
    }

    fun openApp(ctx: Context): PendingIntent? {
        val intent = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName) ?: return null
        // Request code 0 with FLAG_UPDATE_CURRENT makes all callers share one PendingIntent,
        // refreshed with the latest launch intent. The result is null when the package has no
        // launcher activity.
        return PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    /** False when the notice could not be shown (notifications off or channel blocked). */
    fun cardTapped(ctx: Context, title: String, text: String, uid: String): Boolean {
        val nm = NotificationManagerCompat.from(ctx)
        if (!nm.areNotificationsEnabled()) return false
        // Posting to a blocked channel raises no error, so this check is how the caller learns the
        // notice would not appear.
        if (nm.getNotificationChannel("sk_card")?.importance == NotificationManager.IMPORTANCE_NONE) return false
        val n = NotificationCompat.Builder(ctx, "sk_card")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(text)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(openApp(ctx))
            .build()
        // The card uid's hash is the notification id, so another tap of the same card replaces its
        // notice instead of adding one. Any failure from notify gives false.
        return runCatching { nm.notify(uid.hashCode(), n); true }.getOrDefault(false)
    }

    fun dailySummary(ctx: Context, msg: JsonObject?) {
        msg ?: return
        val s = runCatching {
            // The summary may come under a "summary" key or be the message itself. A message that
            // fails to decode shows nothing.
            json.decodeFromJsonElement(DaySummary.serializer(), msg["summary"] as? JsonObject ?: msg)
        }.getOrNull() ?: return
        val n = NotificationCompat.Builder(ctx, "sk_summary")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(ctx.getString(R.string.daily_summary_title))
            .setContentText(ctx.getString(R.string.daily_summary_line, s.udhar, s.jama, s.entries, s.newCustomers))
            .setContentIntent(openApp(ctx))
            .setAutoCancel(true)
            .build()
        // The fixed id 2001 makes each new summary replace the previous one.
        runCatching { NotificationManagerCompat.from(ctx).notify(2001, n) }
    }
}
