/*
 * An immutable description of one home-screen tile: its text, the package and deep links that open
 * it, and its color.
 */
package com.pellavan.home

import androidx.compose.ui.graphics.Color

data class Target(
    val id: String,
    val label: String,
    val subtitle: String?,
    val packageName: String,
    val appName: String,
    val deepLinks: List<String>,
    val color: Color,
    /** Set only for cable-box tunes; null for app targets. */
    val inputId: String? = null,
)
