/*
 * Checks MainActivity under Robolectric with the helpers from SyncTest.kt. On a first start the
 * screen shows empty settings and the default worker URL, and one periodic unique work named
 * "alarm-sync" is left enqueued. Saving trims the settings, starts a sync whose status line and
 * requests are checked against a local Server, and keeps the values so a reopened screen shows
 * them.
 */
package com.pelbera.companion

import android.os.Build
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * In screen order, matching the value lists asserted below.
     */
    private val fields = listOf(R.id.podIp, R.id.workerUrl, R.id.token, R.id.status)

    private fun open() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun firstOpenShowsDefaultsAndSchedulesOneWork() {
        // Opening twice checks that a second start adds no second "alarm-sync" work; single()
        // fails on zero or two entries.
        open()
        val screen = open()
        assertEquals(listOf("", app.getString(R.string.default_worker_url), "", "Not synced yet"), fields.map { screen.text(it) })
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("alarm-sync").get().single()
        assertEquals(WorkInfo.State.ENQUEUED, work.state)
        assertEquals(TimeUnit.MINUTES.toMillis(15), work.periodicityInfo!!.repeatIntervalMillis)
    }

    @Test
    fun saveSyncsBothServersAndReopensWithTrimmedSettings() = Server().use {
        setAlarm(app, "2026-12-13T06:30:00Z")
        val screen = open()
        screen.findViewById<EditText>(R.id.podIp).setText(" 127.0.0.1 ")
        screen.findViewById<EditText>(R.id.workerUrl).setText(" http://127.0.0.1:3000 ")
        screen.findViewById<EditText>(R.id.token).setText(" tok ")
        screen.findViewById<Button>(R.id.save).performClick()
        // Before any result arrives the status shows this text, which awaitSync waits to change.
        assertEquals("Saved — syncing…", screen.text(R.id.status))
        val result = awaitSync(screen.findViewById(R.id.status))
        assertEquals("2026-12-13T06:30:00Z → pod ✓, cloud ✓", result)
        val body = """{"nextAlarmAt":"2026-12-13T06:30:00Z","label":null,"deviceId":"${Build.MODEL}"}"""
        // Each value is "authorization body". The pod request sends no Authorization header, so
        // Server records "null", while the worker request carries "Bearer" plus the trimmed token
        // "tok".
        assertEquals(mapOf("/api/alarm-sync" to "null $body", "/api/alarm" to "Bearer tok $body"), it.got)
        // A send that both servers accept is expected to record the alarm as lastSentAlarm.
        assertEquals("2026-12-13T06:30:00Z", SyncCore.prefs(app).getString("lastSentAlarm", null))
        val reopened = open()
        assertEquals(listOf("127.0.0.1", "http://127.0.0.1:3000", "tok", result), fields.map { reopened.text(it) })
    }
}
