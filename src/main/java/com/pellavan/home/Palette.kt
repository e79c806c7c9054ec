/*
 * Declares file-private colour constants as ARGB longs; each leading FF byte makes the colour
 * fully opaque.
 */
package com.pellavan.home

import androidx.compose.ui.graphics.Color

// Palette colours used by the home screen.
private val Bg = Color(0xFF11161D)
private val Ink = Color(0xFFF4F1EA)
private val InkSoft = Color(0xFFB9C0CA)
private val FocusFill = Color(0xFFF2C14E)
private val FocusInk = Color(0xFF14181E)
