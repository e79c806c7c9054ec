/*
 * Shared helpers for the Robolectric tests. They fake installed apps and HDMI inputs through
 * Robolectric shadows and a reflective proxy, send ordered broadcasts to the app and return the
 * result, write the onboarding preferences, and read the activity starts recorded by the shadow
 * application. Activities started through launch() go into one shared list that ComposeRule
 * empties by closing each one after its test, so tests that use launch() need that rule.
 * hdmiInputs is the other shared state, read by the input proxy on every call.
 */
package com.pellavan.home

import android.app.Activity
import android.app.Application
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.media.tv.ITvInputManager
import android.media.tv.TvInputInfo
import android.media.tv.TvInputManager
import android.os.Looper
import android.util.Base64
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.lifecycle.Lifecycle
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager
import java.lang.reflect.Proxy

/** A 1080p landscape TV screen. */
const val TV = "w960dp-h540dp-land-television-xhdpi"

/**
 * A getter, since Robolectric gives each test a new application and a stored context would point
 * at an old one.
 */
val ctx: Context get() = ApplicationProvider.getApplicationContext()

/** Installs an app with one entry of [category] (Leanback by default) and optional VIEW links. */
fun installApp(pkg: String, label: String, category: String = Intent.CATEGORY_LEANBACK_LAUNCHER, enabled: Boolean = true, vararg links: String) {
    val spm = shadowOf(ctx.packageManager)
    // nonLocalizedLabel supplies the label without a resource; enabled = false installs the
    // package as disabled.
    val app = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label; this.enabled = enabled }
    spm.installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = app })
    val main = ComponentName(pkg, "$pkg.Main")
    spm.addActivityIfNotPresent(main)
    // CATEGORY_DEFAULT is added because implicit activity intents only match filters that include
    // it.
    spm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(category); addCategory(Intent.CATEGORY_DEFAULT) })
    for (link in links) {
        val uri = android.net.Uri.parse(link)
        spm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_VIEW).apply {
            // Each link adds a VIEW filter for its scheme, its host on any port, and its exact
            // path, since PATTERN_LITERAL is 0.
            addCategory(Intent.CATEGORY_DEFAULT); addDataScheme(uri.scheme); addDataAuthority(uri.host, null); addDataPath(uri.path, 0)
        })
    }
}

private var hdmiInputs = emptyList<TvInputInfo>()

/** Runs [block] while a stand-in for the TV's input service (a device) lists these HDMI inputs, id to label. */
fun <T> withTvInputs(vararg inputs: Pair<String, String>, block: () -> T): T {
    // Finds the hidden TvInputInfo constructor with 18 parameters by reflection. first throws if
    // no constructor has that count, and the arguments below must follow its order.
    val make = TvInputInfo::class.java.declaredConstructors.first { it.parameterCount == 18 }.apply { isAccessible = true }
    val service = ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "com.tv"; name = "com.tv.Hdmi" } }
    hdmiInputs = inputs.map { (id, label) ->
        make.newInstance(service, id, TvInputInfo.TYPE_HDMI, true, label, 0, null, null, null, null, false, false, 0, null, false, 0, null, null) as TvInputInfo
    }
    // Every ITvInputManager call goes to this handler. The input list is read from hdmiInputs at
    // call time, each input reports connected, and every other method returns null.
    val manager = Proxy.newProxyInstance(ITvInputManager::class.java.classLoader, arrayOf(ITvInputManager::class.java)) { _, method, _ ->
        when (method.name) { "getTvInputList" -> hdmiInputs; "getTvInputState" -> TvInputManager.INPUT_STATE_CONNECTED; else -> null }
    }
    // Registered under TV_INPUT_SERVICE, where TvInputManager looks up its binder.
    ShadowServiceManager.addBinderService(Context.TV_INPUT_SERVICE, ITvInputManager::class.java, manager as ITvInputManager)
    // The list is emptied even if block throws; the proxy stays registered and then lists no
    // inputs.
    try { return block() } finally { hdmiInputs = emptyList() }
}

/** Sends an ordered broadcast to the app, as the setup program does, and returns code and data. */
fun broadcast(action: String, vararg extras: Pair<String, Any>): Pair<Int, String?> {
    // setPackage keeps the broadcast to this app's receivers.
    val intent = Intent(action).setPackage(ctx.packageName)
    // Booleans keep their type; any other value is sent as its string, so 5 arrives as "5".
    for ((k, v) in extras) if (v is Boolean) intent.putExtra(k, v) else intent.putExtra(k, v.toString())
    var result: Pair<Int, String?> = 0 to null
    // This is the ordered broadcast's final result receiver, so it runs after the app's receiver
    // and reads the code and data left for it. If it never runs, 0 and null are returned.
    ctx.sendOrderedBroadcast(intent, null, object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) { result = resultCode to resultData }
    }, null, 0, null, null)
    // Idling the main looper delivers the broadcast and its result before returning.
    shadowOf(Looper.getMainLooper()).idle()
    return result
}

fun setApps(apps: String, vararg extras: Pair<String, Any>) = broadcast(ConfigReceiver.ACTION_SET, "apps" to apps, *extras)

/**
 * NO_WRAP keeps the Base64 output on one line.
 */
fun labels64(text: String): String = Base64.encodeToString(text.toByteArray(), Base64.NO_WRAP)

/**
 * Writes the preferences the style picker leaves, so launchHome does not open the picker.
 */
fun onboarded(style: String = "family") =
    ctx.getSharedPreferences("audience", Context.MODE_PRIVATE).edit().putString("style", style).putBoolean("onboarded", true).commit()

/** The next activity any context started, or null. */
fun started(): Intent? = shadowOf(ctx as Application).nextStartedActivity

fun clearStarted() = shadowOf(ctx as Application).clearNextStartedActivities()

private val launched = mutableListOf<ActivityScenario<*>>()

fun <A : Activity> launch(activity: Class<A>): ActivityScenario<A> = ActivityScenario.launch(activity).also { launched += it }

fun launchHome() = launch(MainActivity::class.java)

/** The Compose rule, which also closes every activity the test launched, so none outlives it. */
class ComposeRule(private val rule: ComposeTestRule = createEmptyComposeRule()) : ComposeTestRule by rule {
    override fun apply(base: Statement, description: Description): Statement = rule.apply(object : Statement() {
        // The activities close inside the wrapped Compose rule, after the test and before that
        // rule's own teardown, even when the test fails; the list is then emptied.
        override fun evaluate() = try { base.evaluate() } finally { launched.onEach { it.close() }.clear() }
    }, description)
}

/** Sends the activity to the back and to the front again: onPause, then onResume. */
fun ActivityScenario<*>.resume() { moveToState(Lifecycle.State.STARTED); moveToState(Lifecycle.State.RESUMED) }

/** Shows [content] in a bare ComponentActivity. */
fun show(content: @Composable () -> Unit): ActivityScenario<ComponentActivity> {
    // ActivityScenario needs the activity known to the package manager, so ComponentActivity is
    // added first.
    shadowOf(ctx.packageManager).addActivityIfNotPresent(ComponentName(ctx, ComponentActivity::class.java))
    // onActivity returns the scenario, which launch has already recorded for closing.
    return launch(ComponentActivity::class.java).onActivity { it.setContent(content = content) }
}
