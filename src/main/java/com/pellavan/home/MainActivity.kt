/*
 * Runs a one-screen home activity that reads flags from the "audience" preferences, may offer once
 * to become the default home, and records whether it has ever held that role. Its composed content
 * first opens onboarding or, if the home role was lost, the home settings. It then listens on
 * RemoteBus and brings the menu forward for each ping while it is the default home. It hosts the
 * Compose HomeScreen and passes it a counter that rises on every resume and every new intent, so
 * the screen can react each time it comes to the front.
 */
package com.pellavan.home

import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.Settings
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    // Bumped each time the activity comes to the front, so the home screen can react.
    private var showTick by mutableIntStateOf(0)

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
            Toast.makeText(
                this,
                "Welcome! Rule #1: NEVER let anyone you don't know phone in and ask for a " +
                    "code. That's how scammers get on your TV. AnyDesk is for helping family only.",
                Toast.LENGTH_LONG
            ).show()
        }
        // An OR of the old and current values, so once true it stays true here; that lets a later
        // launch notice the home role was lost.
        prefs.edit()
            .putBoolean("wasDefaultHome", wasDefaultHome || isDefaultHome())
            .apply()

        setContent {
            val scope = rememberCoroutineScope()
            // Set once onboarding has started; rememberSaveable keeps it across activity
            // recreation.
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

            // showTick is backed by mutable state, so HomeScreen recomposes with the new token each
            // time the counter changes.
            HomeScreen(generation = showTick)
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

    override fun onResume() {
        super.onResume()
        showTick++
    }

    // A fresh intent for the already-running activity lands here.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        showTick++
    }
}
