package com.pellavan.home

/** An installed app offered in the picker. */
data class InstalledApp(val label: String, val packageName: String)
