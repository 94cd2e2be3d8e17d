/*
 * Checks that starting the application creates its two notification channels: a minimum-importance
 * monitor channel and a high-importance alerts channel with a vibration pattern.
 */
package com.garronex.dispatch

import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DispatchAppTest {
    @Test
    fun startCreatesMonitorAndAlertChannels() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        // Robolectric builds the application class named in the manifest, so this shows
        // DispatchApp ran before the test body.
        assertTrue(app is DispatchApp)
        val nm = app.getSystemService(NotificationManager::class.java)
        assertEquals(NotificationManager.IMPORTANCE_MIN, nm.getNotificationChannel("monitor").importance)
        val alerts = nm.getNotificationChannel("alerts")
        assertEquals(NotificationManager.IMPORTANCE_HIGH, alerts.importance)
        // Android reads the pattern as wait 0 ms, vibrate 400, pause 200, vibrate 400.
        assertArrayEquals(longArrayOf(0, 400, 200, 400), alerts.vibrationPattern)
    }
}
