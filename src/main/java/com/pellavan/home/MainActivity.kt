/*
 * Hosts the Compose HomeScreen and passes it a counter that rises on every resume and every new
 * intent, so the screen can react each time it comes to the front.
 */
package com.pellavan.home

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

class MainActivity : ComponentActivity() {

    // Bumped each time the activity comes to the front, so the home screen can react.
    private var showTick by mutableIntStateOf(0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // showTick is backed by mutable state, so HomeScreen recomposes with the new token each
        // time the counter changes.
        setContent { HomeScreen(showToken = showTick) }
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
