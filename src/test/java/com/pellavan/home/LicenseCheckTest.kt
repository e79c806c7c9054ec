/*
 * Tests the licence check: when a check is due, which status answers refund the copy and which
 * record a check, and that a revoked licence replaces the home tiles with a notice. Each test
 * instance starts a StatusServer, whose shown code answers revoked to a GET carrying both ids, and
 * points the pellavan.statusUrl property at it. answering() repoints that property at a fixed
 * reply or at a dead port, and stop() shuts every server after each test. Timestamps are set by
 * writing the config preferences directly.
 */
package com.pellavan.home

import android.content.Context
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.StatusServer

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TV)
class LicenseCheckTest {
    @get:Rule
    val compose = ComposeRule()

    /**
     * Milliseconds per day: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private val day = 24L * 60 * 60 * 1000
    /**
     * A getter, so the preferences are fetched through the current test's application context on
     * each use rather than kept from an earlier one.
     */
    private val prefs get() = ctx.getSharedPreferences("config", Context.MODE_PRIVATE)
    private val id = "0123abcd-0123-abcd-0123-0123456789ab"
    /**
     * Built when JUnit creates the test instance, one per test method, so the property points at a
     * fresh server before each test body runs.
     */
    private val server = StatusServer().also { System.setProperty("pellavan.statusUrl", it.url) }

    private val others = mutableListOf<HttpServer>()

    @After
    fun stop() { server.close(); others.forEach { it.stop(0) } }

    /**
     * Saves the same id as both activation and licence id, with a check requested unless checkNow
     * is false.
     */
    private fun license(checkNow: Boolean = true) = LicenseCheck.save(ctx, "GOODKEY-123", id, id, checkNow)

    /**
     * The days are multiplied before the cast to Long, so fractions count: ago(0.9) is 77,760,000
     * ms before now.
     */
    private fun ago(days: Double) = System.currentTimeMillis() - (days * day).toLong()

    /** A status server that gives [code] and [body]; with code 0, nothing listens there. */
    private fun answering(code: Int, body: String) {
        // Code 0 takes a free port from a ServerSocket and closes it again, so the request finds
        // nothing listening. Any other code starts a loopback HttpServer on an OS-chosen port that
        // answers every path with that code; a length of 0 sends the body chunked.
        val port = if (code == 0) ServerSocket(0).use { it.localPort } else HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { it.sendResponseHeaders(code, 0); it.responseBody.use { o -> o.write(body.toByteArray()) } }
            start()
            others += this
        }.address.port
        // The path is arbitrary, since the context is registered at the root.
        System.setProperty("pellavan.statusUrl", "http://127.0.0.1:$port/s")
    }

    @Test
    fun aRevokedLicenceHidesTheTilesOnTheNextResume() {
        installApp("com.a", "Alpha")
        setApps("com.a")
        val home = launchHome()
        compose.onNodeWithText("Alpha").assertExists()
        broadcast(ConfigReceiver.ACTION_LICENSE, "key" to "GOODKEY-123", "activation" to id, "license_id" to id, "check_now" to true)
        // The resume is what the test expects to start the check, which the StatusServer answers
        // with revoked.
        home.resume()
        val notice = "This copy of Simple Senior TV was refunded."
        // The test polls for up to five seconds rather than asserting as soon as the resume
        // returns.
        compose.waitUntil(5_000) { compose.onAllNodesWithText(notice).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("To go back to the regular Google TV screen", substring = true).assertExists()
        compose.onNodeWithText("Alpha").assertDoesNotExist()
        assertFalse(LicenseCheck.due(ctx))
    }

    @Test
    fun homeScreenWithoutArgumentsRunsTheCheckOnce() {
        license()
        show { HomeScreen() }
        compose.waitForIdle()
        // The StatusServer answers revoked, so one check run by HomeScreen's defaults is enough to
        // refund.
        assertTrue(LicenseCheck.isRefunded(ctx))
    }

    @Test
    fun dueNeedsALiveKeyInsideTheWindowAndOutsideTheWaits() {
        // Thresholds traced below. No saved key is not due. A licensedAt 51 days back is outside
        // the window, while 20 days is inside. A lastCheck 6.9 days back blocks and 7.1 does not.
        // A lastAttempt 0.9 days back then blocks and 1.1 does not. A blank activation is not due.
        assertFalse(LicenseCheck.due(ctx))
        license()
        assertTrue(LicenseCheck.due(ctx))
        prefs.edit().putLong("licensedAt", ago(51.0)).commit()
        assertFalse(LicenseCheck.due(ctx))
        prefs.edit().putLong("licensedAt", ago(20.0)).putLong("lastCheck", ago(6.9)).commit()
        assertFalse(LicenseCheck.due(ctx))
        prefs.edit().putLong("lastCheck", ago(7.1)).putLong("lastAttempt", ago(0.9)).commit()
        assertFalse(LicenseCheck.due(ctx))
        prefs.edit().putLong("lastAttempt", ago(1.1)).commit()
        assertTrue(LicenseCheck.due(ctx))
        prefs.edit().putString("activation", " ").commit()
        assertFalse(LicenseCheck.due(ctx))
    }

    @Test
    fun onlyRevokedRefundsAndOnlyActiveRecordsTheCheck() {
        license()
        // Four failing replies: a 500 even with a revoked body, a 200 with another state, a 200
        // that is not JSON, and a refused connection.
        for ((code, body) in listOf(500 to """{"state":"revoked"}""", 200 to """{"state":"paused"}""", 200 to "not json", 0 to "")) {
            answering(code, body)
            LicenseCheck.run(ctx)
            assertFalse(LicenseCheck.isRefunded(ctx))
            // The -1 default shows that lastCheck is present and still 0 after each failure, while
            // lastAttempt holds a nonzero time.
            assertEquals(0L, prefs.getLong("lastCheck", -1))
            assertNotEquals(0L, prefs.getLong("lastAttempt", 0))
        }
        answering(200, """{"state":"active"}""")
        LicenseCheck.run(ctx)
        assertFalse(LicenseCheck.isRefunded(ctx))
        assertNotEquals(0L, prefs.getLong("lastCheck", 0))
        // Saving the same activation again keeps its window.
        val licensedAt = prefs.getLong("licensedAt", 0)
        license(checkNow = false)
        assertEquals(licensedAt, prefs.getLong("licensedAt", 0))
    }
}
