/*
 * Runs at each process start, before any activity: gives OSMdroid its identity and tile storage,
 * then registers a quiet monitor channel and a loud alert channel, whose ids the companion object
 * holds.
 */
package com.garronex.dispatch

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.media.AudioAttributes
import android.media.RingtoneManager
import org.osmdroid.config.Configuration

class DispatchApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // OSMdroid identifies itself by package name and caches tiles under cacheDir.
        Configuration.getInstance().apply {
            userAgentValue = packageName
            osmdroidBasePath = cacheDir
            // Tiles live in the app cache, so the system may delete them when storage runs low,
            // and they are then downloaded again.
            osmdroidTileCache = cacheDir.resolve("osmdroid-tiles")
        }

        val nm = getSystemService(NotificationManager::class.java)
        // Minimum importance keeps the background-watch notification silent and out of the status
        // bar.
        nm.createNotificationChannel(
            NotificationChannel(CH_MONITOR, "Dispatch Monitor",
                NotificationManager.IMPORTANCE_MIN).apply {
                description = "Keeps watch for new incidents in the background."
                setShowBadge(false)
            })
        // Alert channel: the default notification sound and a firm
        // vibration are set explicitly.
        val alarm = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
        // Once a channel exists, creating it again only updates its name and description, so this
        // sound and vibration reach only fresh installs.
        nm.createNotificationChannel(
            NotificationChannel(CH_ALERTS, "Incident Alerts",
                NotificationManager.IMPORTANCE_HIGH).apply {
                description = "New fire & EMS dispatch alerts."
                enableVibration(true)
                // Timings alternate off and on in milliseconds: wait 0, buzz 400, pause 200, buzz
                // 400, which gives two pulses.
                vibrationPattern = longArrayOf(0, 400, 200, 400)
                setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), alarm)
            })
    }

    companion object {
        const val CH_MONITOR = "monitor"
        const val CH_ALERTS = "alerts"
    }
}
