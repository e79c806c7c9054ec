/*
 * Runs a one-screen home activity that reads flags from the "audience" preferences, may offer once
 * to become the default home, and records whether it has ever held that role. Its composed content
 * first opens onboarding or, if the home role was lost, the home settings. It then listens on
 * RemoteBus and brings the menu forward for each ping while it is the default home. ResetConfirm
 * draws a modal that asks before leaving for the system home screen, with focus starting on the
 * option to stay.
 */
package com.pellavan.home

import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.Settings
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

// ===========================================================================
//  Simple Senior TV Home — one-screen Leanback launcher.
// ===========================================================================

private enum class Screen { MENU, PHOTO, FINDER }

/**
 * Ink is the bright title colour and InkSoft the dimmer body colour used by the confirmation
 * overlay.
 */
private val Ink = Color(0xFFF4F1EA)
private val InkSoft = Color(0xFFB9C1CA)

object RemoteBus {
    // The flow has no replay, so pings sent while nobody collects are lost; the buffer of 8 lets
    // up to eight pings wait for a busy collector.
    val pings = MutableSharedFlow<Unit>(extraBufferCapacity = 8)
}

class MainActivity : ComponentActivity() {

    /**
     * Set once in onCreate from the stored style: "family" in any letter case gives FAMILY, any
     * other value or null gives FOUNDER.
     */
    private var audience = Audience.NONE

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Ask once to become the default home (see askToBeDefaultHome).
        val prefs = getSharedPreferences("audience", MODE_PRIVATE)
        // Read before this launch writes the flag back, so it reflects earlier launches only.
        val wasDefaultHome = prefs.getBoolean("wasDefaultHome", false)
        // With no stored style this defaults to "senior", so firstLaunch is true until some other
        // style has been saved.
        val style = prefs.getString("style", "senior")
        // Run onboarding once per install, or when senior mode is still set.
        val firstLaunch = prefs.getBoolean("onboarded", false) == false || style == "senior"
        // Called before setContent, so any dialog it shows sits over the composed menu.
        askToBeDefaultHome()

        audience = if ("family".equals(style, true)) Audience.FAMILY else Audience.FOUNDER

        // First time we become the default home: show the standing
        // "never give a code to a stranger" warning.
        if (isDefaultHome() && prefs.getBoolean("welcomed", false) == false) {
            // The flag is written before the toast, so the warning appears only on the first
            // launch that finds this app as default home.
            prefs.edit().putBoolean("welcomed", true).apply()
            android.widget.Toast.makeText(
                this,
                "Welcome! Rule #1: NEVER let anyone you don't know phone in and ask for a " +
                    "code. That's how scammers get on your TV. AnyDesk is for helping family only.",
                android.widget.Toast.LENGTH_LONG
            ).show()
        }
        // An OR of the old and current values, so once true it stays true here; that lets a later
        // launch notice the home role was lost.
        prefs.edit()
            .putBoolean("wasDefaultHome", wasDefaultHome || isDefaultHome())
            .apply()

        setContent {
            val scope = rememberCoroutineScope()
            // rememberSaveable keeps the flag across activity recreation, so Leanback keeps
            // receiving true after onboarding has started.
            val keepAlive = rememberSaveable { mutableStateOf(false) }

            LaunchedEffect(Unit) {
                // The onboarding and recovery branches are exclusive, and onboarding wins when
                // both apply.
                if (firstLaunch) {
                    // First run: open the style picker.
                    keepAlive.value = true
                    startActivity(
                        Intent(this@MainActivity, StyleActivity::class.java)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                } else if (wasDefaultHome && isDefaultHome() == false) {
                    // We were the default home before but no longer are:
                    // open the home settings with a friendly prompt.
                    Toast.makeText(
                        this@MainActivity,
                        "Let's go back to the remote control.",
                        Toast.LENGTH_LONG
                    ).show()
                    // This runs only when an earlier launch saw this app as default home and the
                    // check now fails.
                    startActivity(
                        Intent(Settings.ACTION_HOME_SETTINGS)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                }
            }

            // Each ping on RemoteBus brings the menu to the front while we are
            // the default home.
            LaunchedEffect(Unit) {
                // The collection lasts as long as the composition, and the home check runs again
                // at every ping.
                RemoteBus.pings.collect {
                    if (isDefaultHome()) {
                        // surface runs in its own coroutine, so the collector goes back to waiting
                        // at once.
                        scope.launch { surface() }
                    }
                }
            }

            Leanback(audience = audience, keepAlive = keepAlive.value)
        }
    }

    /**
     * Resolves the HOME intent with default-only matching and compares the chosen package with
     * this app's; a null result gives false.
     */
    private fun isDefaultHome(): Boolean {
        val homeIntent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        return packageManager.resolveActivity(
            homeIntent,
            PackageManager.MATCH_DEFAULT_ONLY
        )?.activityInfo?.packageName == packageName
    }

    /** If we are NOT the default home, ask the user to set us as it, once. */
    private fun askToBeDefaultHome() {
        if (isDefaultHome()) return
        val prefs = getSharedPreferences("audience", MODE_PRIVATE)
        // Stored before the dialog is built, so the prompt appears at most once per install even
        // if the user dismisses it.
        if (prefs.getBoolean("askedHome", false)) return
        prefs.edit().putBoolean("askedHome", true).apply()

        AlertDialog.Builder(this)
            .setTitle("Show our remote menu when the TV turns on?")
            .setMessage(
                "On the next screen, set \"Simple Senior TV Home\" as your home app. " +
                    "Then you can come back to this menu anytime by pressing the Home button."
            )
            .setPositiveButton("Set it up") { _, _ ->
                startActivity(Intent(Settings.ACTION_HOME_SETTINGS))
            }
            .setNegativeButton("Not now", null)
            .show()
    }

    /** Bring the app to the front at the menu. */
    private suspend fun surface() {
        // CLEAR_TOP with SINGLE_TOP finishes anything above an existing MainActivity and hands it
        // the intent instead of creating a second copy.
        startActivity(
            Intent(this, MainActivity::class.java)
                .addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP or
                        Intent.FLAG_ACTIVITY_NEW_TASK
                )
        )
    }

    // Swallow Back on the launcher (we are the home screen; nothing to go back to).
    @Deprecated("Required pre-API-33 override")
    @Suppress("DEPRECATION")
    override fun onBackPressed() { /* launcher home: ignore */ }

    override fun onResume() {
        super.onResume()
    }
}

/** Full-screen confirmation before leaving for the Google TV home screen. */
@Composable
fun ResetConfirm(needsSettings: Boolean, onNo: () -> Unit, onYes: () -> Unit) {
    val stay = remember { FocusRequester() }
    // Back counts as choosing "No".
    BackHandler { onNo() }
    // Give the overlay a moment to lay out before focusing "No, stay here".
    LaunchedEffect(Unit) {
        delay(50)
        // runCatching absorbs the failure requestFocus raises if the requester is not attached
        // yet.
        runCatching { stay.requestFocus() }
    }
    Box(
        Modifier.fillMaxSize().background(Color(0xE6000000)),
        contentAlignment = Alignment.Center
    ) {
        Column(
            Modifier
                .width(860.dp)
                .background(Color(0xFF1C242D), RoundedCornerShape(24.dp))
                .padding(40.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp)
        ) {
            Text(
                "Go back to the Google TV home screen?",
                color = Ink,
                fontSize = 34.sp,
                fontWeight = FontWeight.SemiBold
            )
            // needsSettings picks between the Settings steps and the plain notice.
            Text(
                if (needsSettings)
                    "The TV's Settings will open. Select \"Enable\", then press the Home button on the remote."
                else
                    "The TV's regular home screen will open.",
                color = InkSoft,
                fontSize = 24.sp
            )
            // The focus requester sits on this first button, so a stray press keeps the user in
            // the menu.
            MenuButton("No, stay here", Modifier.focusRequester(stay)) { onNo() }
            MenuButton("Yes, go to Google TV Home") { onYes() }
        }
    }
}
