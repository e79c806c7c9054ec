/*
 * Turns a Target into a started activity and reports a LaunchResult instead of throwing. open
 * tries the target's deep links inside its package, falls back to openPackage, and sends targets
 * with no package to openInput. tvInputs and installedTvApps build the lists of passthrough inputs
 * and Leanback apps, both sorted by label without regard to case. Every start adds FLAGS so it
 * works from any Context, and failures are caught and logged rather than passed on.
 */
package com.pellavan.home

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.tv.TvContract
import android.media.tv.TvInputManager
import android.net.Uri
import android.provider.Settings
import android.util.Log

/** Opens apps & TV inputs (HDMI / antenna) and lists what's installed. */
object Launch {

    /**
     * Open a target: the first deep link that resolves, then the package. Targets
     * with no [Target.packageName] (TV inputs) switch input via [Target.inputId] instead.
     */
    fun open(context: Context, target: Target): LaunchResult {
        // An empty package marks a TV input; with no inputId as well, nothing can be opened and
        // FAILED is returned.
        if (target.packageName.isEmpty()) {
            return target.inputId?.let { openInput(context, it) } ?: LaunchResult.FAILED
        }
        val pm = context.packageManager
        // Returns early so an absent app reports NOT_INSTALLED before any deep link is built.
        if (!isInstalled(pm, target.packageName)) return LaunchResult.NOT_INSTALLED

        // Links are tried in list order. For example, if the first URI has no matching activity in
        // the package and the second does, the second one opens.
        for (uri in target.deepLinks) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
                .setPackage(target.packageName).addFlags(FLAGS)
            // resolveActivity skips URIs the package cannot handle; a start that still throws is
            // logged and the loop moves on to the next link.
            if (intent.resolveActivity(pm) != null) {
                try {
                    context.startActivity(intent)
                    Log.i(TAG, "Opened ${target.id} via $uri")
                    return LaunchResult.OPENED
                } catch (e: ActivityNotFoundException) {
                    Log.w(TAG, "Deep link failed: $uri", e)
                } catch (e: SecurityException) {
                    Log.w(TAG, "Deep link refused: $uri", e)
                }
            }
        }
        // Reached when no deep link opened, including when deepLinks is empty.
        return openPackage(context, target.packageName)
    }

    /** Open an app by its package name (Leanback launcher entry first). */
    fun openPackage(context: Context, packageName: String): LaunchResult {
        val pm = context.packageManager
        // The Leanback entry is preferred so TV apps open their TV activity, and the regular
        // launcher entry is the fallback. If neither exists, the result is NOT_INSTALLED.
        val launch =
            pm.getLeanbackLaunchIntentForPackage(packageName)
                ?: pm.getLaunchIntentForPackage(packageName)
                ?: return LaunchResult.NOT_INSTALLED
        return try {
            context.startActivity(launch.addFlags(FLAGS))
            LaunchResult.OPENED
        } catch (e: Exception) {
            Log.w(TAG, "Could not open $packageName", e)
            LaunchResult.FAILED
        }
    }

    /** Switch to a TV input (HDMI, antenna, …) by its TvInput id. */
    fun openInput(context: Context, inputId: String): LaunchResult {
        return try {
            // Builds a passthrough channel URI for the input id; viewing it hands the switch to
            // whichever activity handles that URI.
            val uri = TvContract.buildChannelUriForPassthroughInput(inputId)
            context.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(FLAGS))
            Log.i(TAG, "Switched to input $inputId")
            LaunchResult.OPENED
        } catch (e: Exception) {
            Log.w(TAG, "Could not switch to input $inputId", e)
            LaunchResult.FAILED
        }
    }

    /** The visible passthrough TV inputs (HDMI ports, antenna, …), sorted by label. */
    fun tvInputs(context: Context): List<TvInputEntry> {
        // A device without the TV input service yields an empty list rather than an error.
        val tim = context.getSystemService(Context.TV_INPUT_SERVICE) as? TvInputManager
            ?: return emptyList()
        return try {
            // Keeps only passthrough inputs the user has not hidden, and prefers the user's custom
            // label over the default one.
            tim.tvInputList
                .filter { it.isPassthroughInput && !it.isHidden(context) }
                .map { info ->
                    TvInputEntry(
                        id = info.id,
                        label = info.loadCustomLabel(context)?.toString()
                            ?: info.loadLabel(context).toString(),
                        // -1 when the state can't be read.
                        state = runCatching { tim.getInputState(info.id) }.getOrDefault(-1),
                    )
                }
                .sortedBy { it.label.lowercase() }
        } catch (e: Exception) {
            Log.w(TAG, "Could not list TV inputs", e)
            emptyList()
        }
    }

    /**
     * Package that isGoogleHomeDisabled inspects and backToGoogleHome targets.
     */
    const val GOOGLE_HOME = "com.google.android.apps.tv.launcherx"

    /** True when [GOOGLE_HOME] is installed but disabled. */
    fun isGoogleHomeDisabled(context: Context): Boolean = try {
        // MATCH_DISABLED_COMPONENTS lets a disabled package still be found so its enabled flag can
        // be read; a package that is absent counts as not disabled.
        !context.packageManager.getApplicationInfo(GOOGLE_HOME, PackageManager.MATCH_DISABLED_COMPONENTS).enabled
    } catch (_: PackageManager.NameNotFoundException) {
        false
    }

    /**
     * Leave SimpleTV for the Google TV home (HOME category). If that home is
     * disabled, open its app details in Settings instead so it can be re-enabled.
     */
    fun backToGoogleHome(context: Context): LaunchResult {
        return try {
            // A disabled home cannot take the HOME intent, so its app-details page opens instead;
            // either branch reports OPENED once the start succeeds.
            if (isGoogleHomeDisabled(context)) {
                context.startActivity(
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$GOOGLE_HOME"))
                        .addFlags(FLAGS),
                )
            } else {
                // setPackage limits the HOME intent to GOOGLE_HOME, so it cannot resolve back to
                // this app.
                context.startActivity(
                    Intent(Intent.ACTION_MAIN)
                        .addCategory(Intent.CATEGORY_HOME)
                        .setPackage(GOOGLE_HOME)
                        .addFlags(FLAGS),
                )
            }
            LaunchResult.OPENED
        } catch (e: Exception) {
            Log.w(TAG, "Could not open the Google TV home", e)
            LaunchResult.FAILED
        }
    }

    /** Open Developer options. */
    fun openDeveloperOptions(context: Context): LaunchResult {
        return try {
            context.startActivity(
                Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS).addFlags(FLAGS),
            )
            LaunchResult.OPENED
        } catch (e: Exception) {
            Log.w(TAG, "Could not open Developer options", e)
            LaunchResult.FAILED
        }
    }

    /** Open the TV's stock Settings (Sound, Display, …) — not SimpleTV's own settings. */
    fun openSettings(context: Context): LaunchResult {
        return try {
            context.startActivity(Intent(Settings.ACTION_SETTINGS).addFlags(FLAGS))
            LaunchResult.OPENED
        } catch (e: Exception) {
            // Any failure returns FAILED here without a log entry.
            LaunchResult.FAILED
        }
    }

    /** TV apps (Leanback launcher) installed on the box, excluding this app, sorted by label. */
    fun installedTvApps(context: Context): List<InstalledApp> {
        val pm = context.packageManager
        val query = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
        // The list is mapped, then this app is removed, then several Leanback activities from one
        // package are reduced to the first one by distinctBy.
        return pm.queryIntentActivities(query, 0)
            .map { InstalledApp(it.loadLabel(pm).toString(), it.activityInfo.packageName) }
            .filter { it.packageName != context.packageName }
            .distinctBy { it.packageName }
            .sortedBy { it.label.lowercase() }
    }

    /**
     * Checks existence only: any package found with flags 0 counts as installed.
     */
    private fun isInstalled(pm: PackageManager, pkg: String): Boolean = try {
        @Suppress("DEPRECATION")
        pm.getPackageInfo(pkg, 0)
        true
    } catch (_: PackageManager.NameNotFoundException) {
        false
    }

    /**
     * NEW_TASK allows starting from a Context that is not an Activity; RESET_TASK_IF_NEEDED lets
     * the system reset an existing task of the target when it is brought forward.
     */
    private const val FLAGS = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED

    private const val TAG = "SimpleTVHome"
}
