package com.pelbera.companion

import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import kotlin.concurrent.thread

/**
 * Single-screen config + manual sync. Saves the three config fields, schedules the
 * background worker, and shows the result of an immediate sync so you can see it working.
 */
class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val sp = SyncCore.prefs(this)
        val podIp = findViewById<EditText>(R.id.podIp)
        val workerUrl = findViewById<EditText>(R.id.workerUrl)
        val token = findViewById<EditText>(R.id.token)
        val status = findViewById<TextView>(R.id.status)

        podIp.setText(sp.getString("podIp", ""))
        workerUrl.setText(sp.getString("workerUrl", getString(R.string.default_worker_url)))
        token.setText(sp.getString("token", ""))
        status.text = sp.getString("lastResult", "Not synced yet")

        findViewById<Button>(R.id.save).setOnClickListener {
            sp.edit()
                .putString("podIp", podIp.text.toString().trim())
                .putString("workerUrl", workerUrl.text.toString().trim())
                .putString("token", token.text.toString().trim())
                .putString("deviceId", Build.MODEL)
                .apply()
            // The KEEP policy means repeated saves leave the existing 15-minute schedule as it is.
            SyncWorker.schedule(this)
            status.text = "Saved — syncing…"
            // Run an immediate sync off the main thread, then show the outcome.
            thread {
                // force = true makes every save push the alarm, even when it matches the last one
                // sent. The network I/O is why this runs on a background thread.
                val result = SyncCore.syncAlarm(this, force = true)
                // Views may only be updated on the UI thread.
                runOnUiThread { status.text = result }
            }
        }

        // Ensure the background worker is scheduled.
        SyncWorker.schedule(this)
    }
}
