/*
 * Checks the home screen's cards against backend answers: incident cards, the hint shown when the
 * feed can't be reached, the road conditions card and the listener count. Each test routes only
 * the path it is about, and every other path gets 404 from TestBackend.
 */
package com.garronex.dispatch

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @get:Rule val compose = createEmptyComposeRule()

    @get:Rule val host = AppHost()

    @Test
    fun incidentsFromTheBackendAppearAsCards() {
        TestBackend.json("/api/incidents", """{"items":[
            {"id":"1","incident_type":"Structure Fire","area":"Brevard","summary":"Smoke showing","cleared_at":"2026-01-01T00:00:00Z"},
            {"id":"2","incident_type":"Medical Call","area":"Rosman","tone_pair":{"a_hz":"600","b_hz":"900"}}]}""")
        launchApp()
        compose.waitForText("Structure Fire")
        compose.onNodeWithText("Smoke showing").assertExists()
        // The first item's cleared_at makes its card show CLEARED; the second item has no
        // cleared_at.
        compose.onNodeWithText("CLEARED").assertExists()
        compose.onNodeWithText("Medical Call").assertExists()
        // The tone pair's a_hz and b_hz strings are shown as given, 600 and 900.
        compose.onNodeWithText("Tones 600 / 900 Hz").assertExists()
    }

    @Test
    fun unreachableFeedShowsTheHint() {
        TestBackend.unreachable("/api/incidents")
        launchApp()
        // The connection drops with no answer, and the home screen must turn that into this hint.
        compose.waitForText("Couldn't reach the dispatch feed.")
    }

    @Test
    fun roadsCardCountsTheRoadsAndExpands() {
        TestBackend.json("/api/roads", """{"county":"Transylvania","worst":"closed",
            "counts":{"closed":1,"hazard":2},
            "roads":[{"road":"US 64","scope":"county","status":"closed","status_label":"Closed"}]}""")
        launchApp()
        // The summary comes from counts, with a plural for 2 hazards; the list only appears after
        // expanding, and its header counts the roads array, here 1.
        compose.waitForText("1 closed · 2 hazards")
        compose.onNodeWithContentDescription("Expand road conditions").performClick()
        compose.waitForText("ACTIVE CONDITIONS (1)")
        compose.onNodeWithText("US 64").assertExists()
    }

    @Test
    fun viewerCountShowsOnHome() {
        TestBackend.json("/api/viewers", """{"count":7}""")
        launchApp()
        compose.waitForText("7 listening")
    }
}
