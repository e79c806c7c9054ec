/*
 * Compose for TV pieces for the home screen: a status banner and a refund notice. The banner and
 * notice share the two text colors declared here.
 */
package com.pellavan.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

/**
 * Ink is the main text color for the banner and the notice heading, and InkSoft is the dimmer
 * color for the notice body.
 */
private val Ink = Color(0xFFF4F1EA)
private val InkSoft = Color(0xFFB9C0CA)

// Rounded status banner showing a message.
@Composable
fun MessageBanner(text: String, modifier: Modifier = Modifier) {
    // Bottom padding comes before the background, so it adds space outside the colored box; the
    // second padding adds space inside it.
    Box(
        modifier = modifier
            .padding(bottom = 40.dp)
            .background(Color(0xEE2A3340), RoundedCornerShape(16.dp))
            .padding(horizontal = 36.dp, vertical = 20.dp)
    ) {
        Text(text, fontSize = 30.sp, color = Ink)
    }
}

// Notice for a refunded copy; when the flag is set it also explains how to get back to the stock home screen.
@Composable
fun RefundNotice(refunded: Boolean) {
    Column(
        modifier = Modifier.fillMaxWidth()
            .background(Color(0xFF2A3340), RoundedCornerShape(18.dp))
            .padding(horizontal = 28.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // This heading is shown whatever the flag is.
        Text("This copy of Simple Senior TV was refunded.", fontSize = 26.sp,
            fontWeight = FontWeight.SemiBold, color = Ink)
        // With the flag set, the body adds reset steps before the purchase line; otherwise only
        // the purchase line is shown.
        Text(
            if (refunded)
                "To go back to the regular Google TV screen, press Down on the remote and choose \"Reset to Google TV Home\". To keep all the buttons, buy again at www.store.example."
            else
                "To keep all the buttons, buy again at www.store.example.",
            fontSize = 21.sp, color = InkSoft
        )
    }
}
