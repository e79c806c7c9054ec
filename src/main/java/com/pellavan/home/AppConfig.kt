package com.pellavan.home

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.ui.graphics.Color
import org.json.JSONException
import org.json.JSONObject

/**
 * Which provider anchors the "Watch TV" button, and which apps were picked
 * for "More channels" (order kept = display order, capped at [MAX_APPS]).
 *
 * Picks are stored as a plain comma-separated list of package names. First
 * launch (nothing saved) shows the stock Netflix / Prime Video / Hulu defaults.
 */
object AppConfig {
    private const val PREFS = "config"
    private const val KEY_APPS = "apps"
    const val MAX_APPS = 9

    /** Longest custom label that is stored. */
    const val MAX_LABEL = 24

    private val DEFAULT = listOf(
        "com.netflix.ninja",
        "com.amazon.amazonvideo.livingroom",
        "com.hulu.livingroomplus",
    )

    fun chosenPackages(context: Context): List<String> {
        val raw = prefs(context).getString(KEY_APPS, null) ?: return DEFAULT
        return parse(raw)
    }

    fun save(context: Context, packages: List<String>) {
        val clean = packages.take(MAX_APPS)
        // Freeze each tile's color alongside the list: a remembered color can
        // only yield to a clash, and colors of apps no longer picked are kept,
        // so uninstalling or reordering the others never recolors a tile.
        val saved = loadColors(context)
        val colors = saved + assignColors(clean, saved)
        val json = JSONObject().apply {
            for ((pkg, c) in colors) put(pkg, c)
        }
        prefs(context).edit()
            .putString(KEY_APPS, clean.joinToString(","))
            .putString(KEY_COLORS, json.toString())
            .apply()
    }

    fun parse(csv: String): List<String> =
        csv.split(',')
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()
            .take(MAX_APPS)

    /**
     * Build the picker tiles for whatever is installed, in the saved order.
     * An app that was removed since it was chosen drops off the grid instead
     * of showing a dead button (reinstall it to bring it back).
     *
     * Labels resolve in one place for every consumer: a custom name (keyed by
     * package, so it survives reordering) wins, then the launcher's own label.
     */
    fun tiles(context: Context): List<Target> {
        val installed = Launch.installedTvApps(context).associate { it.packageName to it.label }
        val labels = customLabels(context)
        // Color assignment walks the list that is actually shown, preferring
        // each tile's saved color so normal launches never recolor anything.
        val shown = chosenPackages(context).filter { it in installed }
        val colors = assignColors(shown, loadColors(context))
        return shown.map { pkg ->
            val defaultName = installed.getValue(pkg)
            Target(
                pkg,
                labels[pkg] ?: defaultName,
                null,
                pkg,
                defaultName,
                emptyList(),
                PALETTE[colors.getValue(pkg)],
            )
        }
    }

    // Tile colors; saved colors are indices into this list.
    private val PALETTE = listOf(
        Color(0xFF7E1C1C),
        Color(0xFF16507F),
        Color(0xFF1B6B44),
        Color(0xFF5B3A8C),
        Color(0xFF7A5A1E),
        Color(0xFF1E6B6B),
        Color(0xFF6B2A5B),
        Color(0xFF2A4F86),
        Color(0xFF4A5566),
    )
    // Exact launch packages get a fixed color so they do not shift if the
    // picks are reordered.
    private val BRAND_COLOR = mapOf(
        "com.netflix.ninja" to 0,
        "com.amazon.amazonvideo.livingroom" to 1,
        "com.hulu.livingroomplus" to 2,
        "com.tubitv" to 4,
        "com.disney.disneyplus" to 7,
    )
    private const val KEY_COLORS = "colors"

    /** Honor saved colors first; a tile only moves when an earlier tile beat it to it. */
    private fun assignColors(pkgs: List<String>, saved: Map<String, Int>): Map<String, Int> {
        val result = mutableMapOf<String, Int>()
        val used = mutableSetOf<Int>()
        for (pkg in pkgs) {
            val old = saved[pkg] ?: continue
            if (old !in used) {
                result[pkg] = old
                used += old
            }
        }
        for (pkg in pkgs) {
            if (pkg in result) continue
            val brand = BRAND_COLOR[pkg] ?: Math.floorMod(pkg.hashCode(), PALETTE.size)
            val start = if (brand in used) PALETTE.indices.first { it !in used } else brand
            result[pkg] = start.also { used += it }
        }
        return result
    }

    private fun loadColors(context: Context): Map<String, Int> {
        val raw = prefs(context).getString(KEY_COLORS, null) ?: return emptyMap()
        return runCatching {
            val json = JSONObject(raw)
            json.keys().asSequence()
                .associateWith { json.getInt(it) }
                .filterValues { it in PALETTE.indices }
        }.getOrDefault(emptyMap())
    }

    fun customLabels(context: Context): Map<String, String> {
        val raw = prefs(context).getString("labels", null) ?: return emptyMap()
        return runCatching {
            val json = JSONObject(raw)
            json.keys().asSequence().associateWith(json::getString)
        }.getOrDefault(emptyMap())
    }

    /**
     * Blank-outs remove the custom name (back to the app's own), and every
     * stored name is clamped to single-line-friendly length.
     */
    @Throws(JSONException::class)
    fun saveLabels(context: Context, labels: Map<String, String>) {
        val json = JSONObject()
        for ((pkg, name) in labels) {
            val clean = name.replace(Regex("[\\t\\r\\n]"), " ").trim().take(MAX_LABEL)
            if (clean.isNotEmpty()) json.put(pkg, clean)
        }
        prefs(context).edit().putString("labels", json.toString()).apply()
    }

    // ── provider: anchors the "Watch TV" button ─────────────────────────────
    private const val KEY_PROVIDER = "provider"
    private const val KEY_CABLE_INPUT = "cableInput"
    private const val KEY_CABLE_LABEL = "cableLabel"

    const val HULU = "hulu"
    const val YOUTUBE_TV = "youtubetv"
    const val CABLE = "cable"
    val PROVIDERS = setOf(HULU, YOUTUBE_TV, CABLE)

    fun provider(context: Context): String =
        prefs(context).getString(KEY_PROVIDER, HULU)?.takeIf { it in PROVIDERS } ?: HULU

    fun cableInput(context: Context): String? =
        prefs(context).getString(KEY_CABLE_INPUT, null)

    fun saveProvider(context: Context, provider: String, cableInput: String?) {
        if (provider !in PROVIDERS) return
        // Resolve the label at save time, so it is still there if the input
        // list is unavailable later.
        val label = cableInput?.let { id ->
            Launch.tvInputs(context).firstOrNull { it.id == id }?.label
        }
        prefs(context).edit()
            .putString(KEY_PROVIDER, provider)
            .putString(KEY_CABLE_INPUT, cableInput.takeIf { provider == CABLE })
            .putString(KEY_CABLE_LABEL, label.takeIf { provider == CABLE })
            .apply()
    }

    /**
     * The up-top Watch TV targets for the saved provider.
     */
    fun bigButtons(context: Context): List<Target> = when (provider(context)) {
        YOUTUBE_TV -> listOf(Targets.ytLive, Targets.ytLibrary)
        CABLE -> {
            val id = cableInput(context)
            // Prefer the input list's current label; fall back to the label
            // saved at picker time.
            val label = Launch.tvInputs(context).firstOrNull { it.id == id }?.label
                ?: prefs(context).getString(KEY_CABLE_LABEL, null)
            listOf(Targets.cableLive(id, label))
        }
        else -> listOf(Targets.liveTv, Targets.myStuff) // hulu (and safe fallback)
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
