/*
 * Runs the shared alarm sync in the background through WorkManager every 15 minutes, under one
 * unique name, so repeated schedule calls keep the existing periodic job instead of restarting it.
 */
package com.pelbera.companion

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/** Background reconciliation, scheduled every 15 minutes. */
class SyncWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        // Not forced, so nothing is posted when the alarm still matches the last one sent.
        SyncCore.syncAlarm(applicationContext)
        return Result.success()
    }

    companion object {
        fun schedule(context: Context) {
            val req = PeriodicWorkRequest.Builder(SyncWorker::class.java, 15L, TimeUnit.MINUTES)
                .build()
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                "alarm-sync",
                ExistingPeriodicWorkPolicy.KEEP,
                req
            )
        }
    }
}
