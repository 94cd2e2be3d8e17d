/*
 * Checks the settings screen and the basemap choice: picking Terrain is saved in shared
 * preferences and switches the map's tile source, the donate row opens its link, and Basemap.from
 * maps stored strings back to a choice. The filled and hollow dots mark the selected and
 * unselected options.
 */
package com.garronex.dispatch

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.garronex.dispatch.data.Api
import com.garronex.dispatch.map.Basemap
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val host = AppHost()

    @Test
    fun terrainChoiceIsSavedAndUsedByTheMapAndDonateOpensTheLink() {
        val app = ApplicationProvider.getApplicationContext<Context>()
        launchApp()
        compose.onNodeWithText("Settings").performClick()
        compose.onNodeWithText("● Dark").assertExists()
        compose.onNodeWithText("○ Terrain").performClick()
        compose.waitForText("● Terrain")
        // The enum name is stored, which is the same string Basemap.from accepts.
        assertEquals("TERRAIN", app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_BASEMAP, null))
        compose.onNodeWithText("♥ Support the scanner").performClick()
        val view = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        // The donate row starts a plain ACTION_VIEW on Api's donate link.
        assertEquals(Api.DONATE_URL, view.dataString)
        compose.onNodeWithText("← Back").performClick()
        compose.onNodeWithText("Map").performClick()
        // The map must use the OpenTopo tile source for the terrain choice once the map tab opens.
        assertEquals(TileSourceFactory.OpenTopo.name(), compose.waitForMap().tileProvider.tileSource.name())
    }

    @Test
    fun basemapFromFallsBackToDark() {
        assertEquals(Basemap.TERRAIN, Basemap.from("TERRAIN"))
        // Matching is by exact enum name, so a differently cased name, an unknown name or null all
        // give DARK.
        assertEquals(Basemap.DARK, Basemap.from("Terrain"))
        assertEquals(Basemap.DARK, Basemap.from("bogus"))
        assertEquals(Basemap.DARK, Basemap.from(null))
    }
}
