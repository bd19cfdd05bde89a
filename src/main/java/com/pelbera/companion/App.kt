package com.pelbera.companion

import android.app.Application
import androidx.work.Configuration

/** Initialises WorkManager on demand with the default configuration, for SyncWorker.schedule. */
class App : Application(), Configuration.Provider {
    /**
     * A getter, so every read builds a new default Configuration.
     */
    override val workManagerConfiguration get() = Configuration.Builder().build()
}
