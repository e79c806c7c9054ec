/*
 * A composable that emits no UI; it only launches the license check in a coroutine tied to
 * composition and cancelled when it leaves.
 */
package com.pellavan.home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext

/** Runs the license check once when the home screen enters composition. */
@Composable
fun HomeScreen() {
    val context = LocalContext.current
    LaunchedEffect(Unit) { LicenseCheck.run(context) }
}
