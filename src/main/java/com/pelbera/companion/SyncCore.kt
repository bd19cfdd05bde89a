package com.pelbera.companion

import android.app.AlarmManager
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import org.json.JSONObject

/**
 * Alarm sync, one-way write-through of the phone's next alarm to:
 *   • Pod Server  — POST http://<pod-ip>:3000/api/alarm-sync
 *   • Worker      — POST <workerUrl>/api/alarm  (Bearer token)
 *
 * The phone's clock alarm is read via AlarmManager.getNextAlarmClock().
 * Shared by the WorkManager background worker and the manual-sync button.
 */
object SyncCore {
    private const val TAG = "PelbeRaSync"
    const val PREFS = "pelbera"

    fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** The phone's next clock alarm as an ISO instant, or null if none is set. */
    fun nextAlarmIso(context: Context): String? {
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val info = am.nextAlarmClock ?: return null
        // Instant.toString is UTC with a Z suffix. For example, a trigger time of 0 ms gives
        // "1970-01-01T00:00:00Z".
        return Instant.ofEpochMilli(info.triggerTime).toString()
    }

    /**
     * Reconcile and push the current alarm to both destinations.
     * @param force push even if the alarm hasn't changed since the last successful send.
     * @return a short human-readable status line.
     */
    fun syncAlarm(context: Context, force: Boolean = false): String {
        val sp = prefs(context)
        val podIp = sp.getString("podIp", "") ?: ""
        val workerUrl = (sp.getString("workerUrl", "") ?: "").trimEnd('/')
        val token = sp.getString("token", "") ?: ""
        val deviceId = sp.getString("deviceId", "android") ?: "android"

        val nextAlarm = nextAlarmIso(context)
        val lastSent = sp.getString("lastSentAlarm", "<never>")
        // The "<never>" default lets the first sync through, because an ISO instant never equals
        // that text.
        if (!force && nextAlarm == lastSent) {
            return "Unchanged (${nextAlarm ?: "no alarm"})"
        }

        val body = JSONObject()
            .put("nextAlarmAt", nextAlarm ?: JSONObject.NULL)
            .put("label", JSONObject.NULL)
            .put("deviceId", deviceId)
            .toString()

        val results = mutableListOf<String>()
        // Pod Server. Failures are logged and reported, not thrown.
        if (podIp.isNotBlank()) {
            results += if (post("http://$podIp:3000/api/alarm-sync", body, null)) "pod ✓" else "pod ✗"
        }
        // Worker, only when both URL and token are set.
        if (workerUrl.isNotBlank() && token.isNotBlank()) {
            results += if (post("$workerUrl/api/alarm", body, token)) "cloud ✓" else "cloud ✗"
        }
        // Nothing is recorded when no destination is configured, so setting one up later still
        // triggers a send.
        if (results.isEmpty()) return "Not configured yet"

        // Record the alarm as sent once at least one destination accepted it.
        if (results.any { it.endsWith("✓") }) {
            // One accepting destination is enough. A destination that failed is not retried until
            // the alarm changes or a forced sync runs.
            sp.edit().putString("lastSentAlarm", nextAlarm).apply()
        }
        val summary = "${nextAlarm ?: "no alarm"} → ${results.joinToString(", ")}"
        // lastResult is read back as the status text when the screen opens.
        sp.edit().putString("lastResult", summary).apply()
        return summary
    }

    /** POST a JSON body; returns true on a 2xx response. */
    private fun post(urlStr: String, body: String, bearer: String?): Boolean {
        var conn: HttpURLConnection? = null
        return try {
            conn = URL(urlStr).openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.connectTimeout = 5000
            conn.readTimeout = 5000
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            if (bearer != null) conn.setRequestProperty("Authorization", "Bearer $bearer")
            OutputStreamWriter(conn.outputStream).use { it.write(body) }
            val code = conn.responseCode
            conn.disconnect()
            // Only 2xx counts as success, so a 3xx or an error code returns false.
            code in 200..299
        } catch (e: Exception) {
            // Any exception, including a connect or read timeout after 5 s, becomes false. This
            // way one destination failing doesn't stop the other.
            Log.w(TAG, "POST $urlStr failed: ${e.message}")
            conn?.disconnect()
            false
        }
    }
}
