package com.pellavan.home

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Base64

/**
 * Config surface reached through broadcasts; ordered ones get a result
 * string back.
 *
 *  - [ACTION_LIST]     result data = the chosen apps FIRST (CURRENT=…), the
 *                      provider and cable input, custom labels, TV inputs, then
 *                      every installed app as package<TAB>label, one per line.
 *  - [ACTION_SET]      extra `apps` = comma-separated launch packages to show,
 *                      ≤ [AppConfig.MAX_APPS], optional `labels64`, `provider`
 *                      and `input` → result SAVED=<n> PROVIDER=<provider>.
 *  - [ACTION_LICENSE]  extras `key`, `activation`, `license_id`, `check_now`
 *                      → result LICENSE=OK or LICENSE=BAD.
 *
 * The Android-TV Settings app never appears as a pickable app.
 */
class ConfigReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            ACTION_LIST -> {
                val out = StringBuilder("CURRENT=${AppConfig.chosenPackages(context).joinToString(",")}")
                out.append("\nPROVIDER=").append(AppConfig.provider(context))
                out.append("\nCABLEINPUT=").append(AppConfig.cableInput(context) ?: "")
                for ((pkg, label) in AppConfig.customLabels(context)) {
                    out.append("\n#LABEL\t").append(pkg).append('\t').append(label)
                }
                // Hardware inputs the cable/antenna button can be anchored to.
                for (input in Launch.tvInputs(context)) {
                    out.append("\n#INPUT\t").append(input.id).append('\t')
                        .append(input.label.replace('\n', ' ')).append('\t')
                        .append(input.state)
                }
                for (app in Launch.installedTvApps(context)) {
                    if (app.packageName in HIDDEN) continue
                    out.append('\n').append(app.packageName).append('\t')
                        .append(app.label.replace('\n', ' '))
                }
                setResult(Activity.RESULT_OK, out.toString(), null)
            }
            ACTION_SET -> {
                val csv = intent.getStringExtra("apps").orEmpty()
                val picked = AppConfig.parse(csv)
                AppConfig.save(context, picked)
                // Custom names arrive base64-encoded, one package<TAB>name per line.
                intent.getStringExtra("labels64")?.let { b64 ->
                    runCatching {
                        val text = String(Base64.decode(b64, Base64.DEFAULT), Charsets.UTF_8)
                        val labels = text.lineSequence()
                            .mapNotNull { line ->
                                val tab = line.indexOf('\t')
                                if (tab > 0) line.substring(0, tab) to line.substring(tab + 1) else null
                            }
                            .toMap()
                        AppConfig.saveLabels(context, labels)
                    }
                }
                // An absent provider extra leaves the saved provider unchanged.
                intent.getStringExtra("provider")?.let {
                    AppConfig.saveProvider(context, it, intent.getStringExtra("input"))
                }
                setResult(Activity.RESULT_OK, "SAVED=${picked.size} PROVIDER=${AppConfig.provider(context)}", null)
            }
            ACTION_LICENSE -> {
                val key = intent.getStringExtra("key").orEmpty().trim()
                val activation = intent.getStringExtra("activation").orEmpty().trim()
                val licenseId = intent.getStringExtra("license_id").orEmpty().trim()
                val validShape = Regex("[A-Za-z0-9-]{8,80}").matches(key) &&
                    Regex("[0-9a-fA-F-]{36}").matches(activation) &&
                    Regex("[0-9a-fA-F-]{36}").matches(licenseId)
                if (!validShape) {
                    setResult(Activity.RESULT_CANCELED, "LICENSE=BAD", null)
                    return
                }
                LicenseCheck.save(
                    context,
                    key,
                    activation,
                    licenseId,
                    checkNow = intent.getBooleanExtra("check_now", false),
                )
                setResult(Activity.RESULT_OK, "LICENSE=OK", null)
            }
        }
    }

    companion object {
        const val ACTION_LIST = "com.pellavan.home.LIST_APPS"
        const val ACTION_SET = "com.pellavan.home.SET_APPS"
        const val ACTION_LICENSE = "com.pellavan.home.SET_LICENSE"

        /**
         * Android-TV system chrome that must never be offered as a "channel":
         * it opens the TV's Settings, not an app. Exact package names only.
         */
        private val HIDDEN = setOf("com.android.tv.settings")
    }
}
