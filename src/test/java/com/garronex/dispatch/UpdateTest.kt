/*
 * Checks the update flow against /api/version: an optional banner when a newer version is offered,
 * a forced overlay when min_version_code is above the installed version, and the install path.
 * That path goes through the unknown-sources permission, a failed download and then a throttled
 * one, and ends with the install intent. version() writes the version answer with version_name
 * built as 1.<code> and the file name u.apk.
 */
package com.garronex.dispatch

import android.app.Application
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val host = AppHost()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * The file name is fetched under /api/update/, as the install test routes it.
     */
    private fun version(code: Int, min: Int) = TestBackend.json("/api/version",
        """{"version_code":$code,"version_name":"1.$code","min_version_code":$min,"notes":"Faster map.","file":"u.apk"}""")

    @Test
    fun newerVersionShowsABannerThatLaterHidesAndAFailedCheckKeepsIt() {
        version(9, 5)
        val activity = launchApp()
        compose.waitForText("Update available")
        compose.onNodeWithText("Version 1.9 is ready. Faster map.").assertExists()
        // Each resume checks again; one that fails keeps what was showing.
        TestBackend.unreachable("/api/version")
        activity.pause().resume()
        // A second /api/version request shows the check on resume ran, even though it got no
        // answer.
        compose.waitUntil(5_000) { TestBackend.requests.count { it == "/api/version" } > 1 }
        // Waiting for the home title lets the failed answer settle before the banner is checked
        // again.
        compose.waitForText("Laurel Dispatch")
        compose.onNodeWithText("Update available").assertExists()
        // Later dismisses the banner for the current session of the screen.
        compose.onNodeWithText("Later").performClick()
        compose.onNodeWithText("Update available").assertDoesNotExist()
    }

    @Test
    fun belowTheMinimumTheOverlayIsForced() {
        // min_version_code 9 forces the update, where 5 in the other tests leaves it optional.
        version(12, 9)
        launchApp()
        compose.waitForText("Update required")
        compose.onNodeWithText("A newer version of Bramble Courier (v1.12) is required to continue.").assertExists()
    }

    @Test
    fun updateAsksForInstallPermissionThenDownloadsWithProgressAndInstalls() {
        version(9, 5)
        val activity = launchApp()
        compose.waitForText("Update available")
        compose.onNodeWithText("Enable & update").performClick()
        val permission = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, permission.action)
        // The settings screen is opened for this app's own package.
        assertEquals("package:com.garronex.dispatch", permission.dataString)
        // Back from the system screen with the permission granted; the file is not there yet.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        activity.pause().resume()
        compose.waitForText("Update now")
        compose.onNodeWithText("Update now").performClick()
        // There is no route for the file yet, so the download gets 404 and shows its failure text.
        compose.waitForText("Download failed — try again.")
        val apk = ByteArray(200_000) { it.toByte() }
        // 200,000 bytes at 400,000 a second go out as 40,000 bytes every 100 ms, about half a
        // second, long enough for the progress text to show.
        TestBackend.bytes("/api/update/u.apk", apk, perSecond = 400_000)
        compose.onNodeWithText("Update now").performClick()
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Downloading…", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        compose.waitUntil(10_000) { shadowOf(app).peekNextStartedActivity() != null }
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The APK is offered through a content URI and read back below through the content
        // resolver, where it must match byte for byte.
        assertEquals("content", install.data!!.scheme)
        assertEquals(apk.toList(), app.contentResolver.openInputStream(install.data!!)!!.readBytes().toList())
    }
}
