/*
 * Adds one grid cell per installed app, each a menu button that opens that app's package; the
 * first cell also gets the focus requester.
 */
package com.pellavan.home

import android.content.Context
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

/** One caregiver-menu button per installed app; the first app carries [first] so focus can start there. */
internal fun LazyGridScope.caregiverAppItems(
    apps: List<InstalledApp>,
    first: FocusRequester,
    context: Context,
) {
    // For an empty list no cell is built, so apps.first() is never reached.
    items(apps) { app ->
        val modifier = if (app == apps.first()) Modifier.focusRequester(first) else Modifier
        MenuButton(app.label, modifier) { Launch.openPackage(context, app.packageName) }
    }
}
