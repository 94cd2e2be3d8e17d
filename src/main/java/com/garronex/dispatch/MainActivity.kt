package com.garronex.dispatch

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Cache an incident id from the launching intent so the feed can open it.
        incidentIdFrom(intent)?.let { NavBus.pendingIncidentId = it }
        setContent { DispatchTheme { DispatchRoot() } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent() returning this newest intent instead of the launch one.
        setIntent(intent)
        incidentIdFrom(intent)?.let { NavBus.pendingIncidentId = it }
    }

    /** Pulls an incident id out of an intent — the `incident_id` extra,
     *  a `laureldispatch://…/<id>` link, or a link whose path is
     *  `/i/<id>` or `/incident/<id>`. Null if the intent carries none. */
    private fun incidentIdFrom(intent: Intent?): String? {
        intent?.getStringExtra("incident_id")?.let { return it }
        val uri = intent?.data ?: return null
        val segs = uri.pathSegments
        return when {
            uri.scheme == "laureldispatch" -> uri.lastPathSegment
            // Later segments are ignored, so /incident/42/map gives "42".
            segs.size >= 2 && (segs[0] == "i" || segs[0] == "incident") -> segs[1]
            else -> null
        }
    }
}
