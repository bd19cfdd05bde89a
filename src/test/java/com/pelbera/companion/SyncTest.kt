package com.pelbera.companion

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.work.ListenableWorker
import androidx.work.testing.TestWorkerBuilder
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Sets the phone's next clock alarm, as the clock app does. */
fun setAlarm(context: Context, at: String) =
    context.getSystemService(AlarmManager::class.java).setAlarmClock(
        AlarmManager.AlarmClockInfo(Instant.parse(at).toEpochMilli(), null),
        PendingIntent.getBroadcast(context, 0, Intent(), PendingIntent.FLAG_IMMUTABLE))

/** Runs the main looper until the status line shows the sync's outcome, for up to 30 s. */
fun awaitSync(status: TextView): String {
    // With 600 rounds and a 50 ms sleep, the wait lasts 30 s at most. Once the status changes, the
    // remaining rounds only idle the looper.
    repeat(600) {
        if (status.text == "Saved — syncing…") Thread.sleep(50)
        // Idling runs the work posted to the main thread, such as the status update.
        shadowOf(Looper.getMainLooper()).idle()
    }
    return status.text.toString()
}

/** The Pod Server and the Worker on 127.0.0.1:3000: answers [code], keeps "authorization body" by path. */
class Server(private val code: Int = 200) : AutoCloseable {
    val got = ConcurrentHashMap<String, String>()
    /**
     * The port is fixed, so only one Server can be open at a time; a backlog of 0 takes the system
     * default.
     */
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 3000), 0).apply {
        createContext("/") {
            // A missing header shows as "null" through the string template, and a later request to
            // the same path overwrites the earlier entry.
            got[it.requestURI.path] = "${it.requestHeaders.getFirst("Authorization")} " +
                it.requestBody.readBytes().decodeToString()
            // A length of -1 sends no response body.
            it.sendResponseHeaders(code, -1)
            it.close()
        }
        start()
    }

    override fun close() = http.stop(0)
}

@RunWith(RobolectricTestRunner::class)
class SyncTest {
    private val app = RuntimeEnvironment.getApplication()
    private val sp = SyncCore.prefs(app)

    @Test
    fun workerSendsOnlyAChangedAlarmAndReportsAnUnreachablePod() {
        // The Runnable::run executor runs the work on the calling thread, so doWork returns only
        // after the sync.
        val work = TestWorkerBuilder<SyncWorker>(app, Runnable::run).build()
        setAlarm(app, "2026-12-12T06:30:00Z")
        // The current alarm already equals lastSentAlarm, so the first doWork is expected to send
        // nothing and leave lastResult unchanged.
        sp.edit().putString("podIp", "127.0.0.1").putString("lastSentAlarm", "2026-12-12T06:30:00Z")
            .putString("lastResult", "before").apply()
        assertEquals(ListenableWorker.Result.success(), work.doWork())
        assertEquals("before", sp.getString("lastResult", null))
        setAlarm(app, "2026-12-13T06:30:00Z")
        assertEquals(ListenableWorker.Result.success(), work.doWork())
        // No Server runs in this test, so the pod send fails. That failure must leave
        // lastSentAlarm at the previous alarm.
        assertEquals("2026-12-13T06:30:00Z → pod ✗", sp.getString("lastResult", null))
        assertEquals("2026-12-12T06:30:00Z", sp.getString("lastSentAlarm", null))
    }

    @Test
    fun onlyConfiguredDestinationsAreSentAndOnlyAnAcceptedSendIsRecorded() = Server(500).use {
        assertEquals("Not configured yet", SyncCore.syncAlarm(app))
        sp.edit().putString("workerUrl", "http://127.0.0.1:3000/").apply()
        // A worker URL without a token still counts as not configured and writes no lastResult.
        assertEquals("Not configured yet", SyncCore.syncAlarm(app))
        assertFalse(sp.contains("lastResult"))
        sp.edit().putString("token", "t").apply()
        // No alarm is set, so nextAlarmAt is null, and Server(500) rejects the send. The trailing
        // slash in workerUrl still yields the path /api/alarm.
        assertEquals("no alarm → cloud ✗", SyncCore.syncAlarm(app))
        assertEquals(mapOf("/api/alarm" to """Bearer t {"nextAlarmAt":null,"label":null,"deviceId":"android"}"""), it.got)
        // A rejected send records no lastSentAlarm.
        assertFalse(sp.contains("lastSentAlarm"))
    }
}
