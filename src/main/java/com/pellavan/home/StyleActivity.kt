/*
 * The style picker MainActivity opens on first launch. Each choice stores its style and
 * "onboarded" in the "audience" preferences, then closes the picker.
 */
package com.pellavan.home

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

/**
 * Holds no state of its own: each button calls choose, which writes the two keys and closes the
 * activity without setting a result.
 */
class StyleActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            Column(
                Modifier.fillMaxSize().background(Color(0xFF11161D)).padding(56.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp)
            ) {
                Text("Who is this TV for?", color = Color(0xFFF4F1EA), fontSize = 34.sp)
                MenuButton("Family") { choose("family") }
                MenuButton("Founder") { choose("founder") }
            }
        }
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background, so a
     * reader of "audience" after finish already sees the new style and onboarded flag.
     */
    private fun choose(style: String) {
        getSharedPreferences("audience", MODE_PRIVATE).edit()
            .putString("style", style)
            .putBoolean("onboarded", true)
            .apply()
        // Finishing right after the write returns to whatever started the picker, so it appears
        // only until one choice is made.
        finish()
    }
}
