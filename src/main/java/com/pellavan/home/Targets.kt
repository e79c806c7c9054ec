/*
 * Holds the fixed home-screen tiles. Hulu tiles have no deep links and rely on their subtitle to
 * guide the viewer, while YouTube TV tiles open a URL. The cable tile is built per call for the
 * chosen input.
 */
package com.pellavan.home

import androidx.compose.ui.graphics.Color

internal object Targets {
    /**
     * Package names of the streaming apps the tiles open.
     */
    const val HULU = "com.hulu.livingroomplus"
    const val NETFLIX = "com.netflix.ninja"
    const val PRIME = "com.amazon.amazonvideo.livingroom"
    const val YOUTUBE_TV = "com.google.android.youtube.tvunplugged"

    /**
     * Shares its color with ytLive and the cable tile, so every Live TV tile looks alike.
     */
    val liveTv = Target(
        "live", "Live TV", "In Hulu, choose Live",
        HULU, "Hulu", emptyList(), Color(0xFF2A4F86),
    )
    val myStuff = Target(
        "mystuff", "My Stuff", "In Hulu, choose My Stuff",
        HULU, "Hulu", emptyList(), Color(0xFF5B3A8C),
    )
    val ytLive = Target(
        "ytlive", "Live TV", "YouTube TV channels",
        YOUTUBE_TV, "YouTube TV", listOf("https://tv.youtube.com/live"), Color(0xFF2A4F86),
    )
    val ytLibrary = Target(
        "ytlibrary", "Library", "Your YouTube TV recordings",
        YOUTUBE_TV, "YouTube TV", listOf("https://tv.youtube.com/library"), Color(0xFF5B3A8C),
    )

    /** Cable-box target; [inputId] selects the TV input to tune. */
    fun cableLive(inputId: String?, inputLabel: String?) = Target(
        "cable", "Live TV", if (inputLabel != null) "Cable box on $inputLabel" else "Cable box",
        "", "The cable box", emptyList(), Color(0xFF2A4F86), inputId,
    )
}
