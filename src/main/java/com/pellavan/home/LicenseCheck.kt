/*
 * Keeps licence state in the private "config" preferences and decides when to confirm it with a
 * status server. save stores the key and activation and restarts the timeline on a new activation.
 * due gates checks by the weekly interval, the window since licensing and a one-day retry backoff.
 * run makes a blocking request and marks the licence refunded only on an explicit revoked state;
 * it does not call due itself, so callers gate it, and as network I/O it cannot succeed on the
 * main thread.
 */
package com.pellavan.home

import android.content.Context
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

/** Weekly licence check; a revoked licence is marked as refunded. */
object LicenseCheck {

    // The status server; the system property pellavan.statusUrl points the check at another one.
    private const val STATUS_URL = "https://tv-license.example/api/tv-status"

    private const val TAG = "PellaVan"

    /**
     * Milliseconds in one day; for example, EVERY comes to 604,800,000 ms.
     */
    private const val DAY = 24L * 60 * 60 * 1000
    private const val EVERY = 7 * DAY         // how often we normally check
    private const val WINDOW = 50 * DAY       // past this since licensing: stop checking
    private const val RETRY = 1 * DAY         // after a failed check, try again soon

    private fun prefs(c: Context) = c.getSharedPreferences("config", Context.MODE_PRIVATE)

    /** A sold live key + activation. A NEW activation starts a fresh window; a re-save
     *  of the SAME activation keeps the window. [checkNow] makes a check due right away. */
    fun save(c: Context, key: String, activation: String, licenseId: String, checkNow: Boolean) {
        val p = prefs(c)
        val now = System.currentTimeMillis()
        val e = p.edit().putString("licenseKey", key)
            .putString("activation", activation).putString("licenseId", licenseId)
        // Compares against the last saved activation. Re-saving the same one keeps licensedAt and
        // any refunded flag, while a different one clears refunded and both timestamps.
        if (p.getString("activationSaved", null) != activation) {
            // New activation: start a fresh window and clear the check state.
            e.putString("activationSaved", activation)
                .putLong("licensedAt", now)
                .putLong("lastCheck", 0L).putLong("lastAttempt", 0L).putBoolean("refunded", false)
        }
        // Applied after the new-activation block, so its licensedAt overrides the one just set,
        // and the zeroed lastAttempt clears the RETRY gate as well.
        if (checkNow) {
            // Back-date the licence past EVERY so the next due() asks the server.
            e.putLong("licensedAt", now - 8 * DAY).putLong("lastCheck", 0L).putLong("lastAttempt", 0L)
        }
        e.apply()
    }

    fun isRefunded(c: Context): Boolean = prefs(c).getBoolean("refunded", false)

    /** Whether we should ask the server this time. */
    fun due(c: Context): Boolean {
        val p = prefs(c)
        val id = p.getString("licenseId", null)
        val activation = p.getString("activation", null)
        if (id.isNullOrBlank() || activation.isNullOrBlank()) return false  // not a live key
        if (p.getBoolean("refunded", false)) return false
        val now = System.currentTimeMillis()
        // Once the window since licensing has elapsed, stop checking.
        val licensedAt = p.getLong("licensedAt", now)
        if (now - licensedAt > WINDOW) return false
        // Age is judged from the last successful check, or from licensing if later.
        val lastSuccess = p.getLong("lastCheck", 0L).coerceAtLeast(licensedAt)
        // For example, licensed 10 days ago with no successful check gives an age of 10 days,
        // which is at least EVERY, so a check is due unless an attempt was made within the last
        // day. Licensed 3 days ago gives false.
        if (now - lastSuccess < EVERY) return false
        // ...while still respecting retry backoff.
        return now - p.getLong("lastAttempt", 0L) >= RETRY
    }

    /** Synchronous check. Fail-open on anything unclear (no network, non-200,
     *  unknown state). */
    fun run(c: Context) {
        val p = prefs(c)
        // Both ids are required; without them lastAttempt stays untouched.
        val id = p.getString("licenseId", null) ?: return
        val activation = p.getString("activation", null) ?: return
        // Recorded before the request, so every outcome, a thrown exception included, starts the
        // RETRY backoff in due().
        p.edit().putLong("lastAttempt", System.currentTimeMillis()).apply()
        try {
            val url = URL(System.getProperty("pellavan.statusUrl", STATUS_URL) + "?license_id=" + URLEncoder.encode(id, "UTF-8") +
                    "&activation_id=" + URLEncoder.encode(activation, "UTF-8"))
            val conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 15000
                readTimeout = 15000
                setRequestProperty("Accept", "application/json")
            }
            // A non-200 response leaves lastCheck unchanged, so due() asks again once RETRY has
            // passed.
            if (conn.responseCode != 200) {
                Log.w(TAG, "License check: HTTP ${conn.responseCode} (treated as valid)")   // fail open
            } else {
                val body = conn.inputStream.bufferedReader().use { it.readText() }
                // Only "active" refreshes lastCheck and restarts the EVERY interval. Only
                // "revoked" sets refunded, after which due() returns false. A missing state gives
                // an empty string and falls to the else branch.
                when (val state = JSONObject(body).optString("state")) {
                    "active" -> p.edit().putLong("lastCheck", System.currentTimeMillis()).apply()
                    "revoked" -> p.edit().putBoolean("refunded", true).apply()
                    else -> Log.w(TAG, "License check: state '$state' (treated as valid)")
                }
            }
            conn.disconnect()
        } catch (e: Exception) {
            // Timeouts, I/O errors and malformed JSON land here and change nothing but
            // lastAttempt.
            Log.w(TAG, "License check failed (treated as valid)", e)
        }
    }
}
