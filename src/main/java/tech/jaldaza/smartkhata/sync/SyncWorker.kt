/*
 * Runs sync in the background through WorkManager, only when logged in and on a connected network.
 * kick enqueues a one-time run and schedulePeriodic keeps a recurring one; both reach doWork,
 * which turns the sync outcome into a WorkManager Result.
 */
package tech.jaldaza.smartkhata.sync

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit
import tech.jaldaza.smartkhata.App

/**
 * WorkManager triggers for sync. Only runs while logged in, and only
 * with a network. Retries via WM while the engine reports a retryable error,
 * up to 10 attempts.
 */
class SyncWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {
    override suspend fun doWork(): Result {
        val g = (applicationContext as App).graph
        // Being logged out counts as success, so WorkManager neither retries nor records a
        // failure.
        if (!g.prefs.loggedIn) return Result.success()
        if (g.sync.syncNow()) return Result.success()
        // runAttemptCount starts at 0, so retry is returned on attempts 0 through 9; once it
        // reaches 10, or the error is not retryable, success ends the chain.
        return if (g.sync.lastErrorRetryable() && runAttemptCount < 10) Result.retry() else Result.success()
    }

    companion object {
        private val net = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

        /** Kick an immediate sync. */
        fun kick(context: Context) {
            // Exponential backoff starting at 10 seconds spaces out the retries that doWork
            // requests.
            val req = OneTimeWorkRequestBuilder<SyncWorker>()
                .setConstraints(net)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10, TimeUnit.SECONDS)
                .build()
            // APPEND_OR_REPLACE: a request arriving mid-sync queues one more pass
            // instead of running concurrently.
            WorkManager.getInstance(context).enqueueUniqueWork(
                "sk-sync", ExistingWorkPolicy.APPEND_OR_REPLACE, req,
            )
        }

        /** Schedule a sync every 15 minutes while a network is available. */
        fun schedulePeriodic(context: Context) {
            val req = PeriodicWorkRequestBuilder<SyncWorker>(15, TimeUnit.MINUTES)
                .setConstraints(net)
                .build()
            // KEEP leaves an already scheduled periodic job untouched, so calling this on every
            // start does not reset its 15-minute timer.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                "sk-sync-periodic", ExistingPeriodicWorkPolicy.KEEP, req,
            )
        }
    }
}
