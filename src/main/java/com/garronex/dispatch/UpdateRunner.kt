package com.garronex.dispatch

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.garronex.dispatch.data.Updater
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Downloads an update and hands it to the installer, exposing progress and
 * failure as state. A start while a download is running is ignored.
 */
internal class UpdateRunner(private val scope: CoroutineScope, private val context: Context) {
    var downloading by mutableStateOf(false)
        private set
    var progress by mutableStateOf(0f)
        private set
    var failed by mutableStateOf(false)
        private set

    fun start(info: Updater.Info) {
        // Without install permission, open the permission settings instead.
        if (!Updater.canInstall(context)) { Updater.openInstallPermission(context); return }
        if (downloading) return
        scope.launch {
            // Clears the last failure and progress so a retry starts from zero.
            downloading = true; failed = false; progress = 0f
            // Progress updates state as it downloads; a null file marks the download as failed.
            val file = Updater.download(context, info) { progress = it }
            // Cleared before installing, so a later start is accepted again.
            downloading = false
            if (file != null) Updater.install(context, file) else failed = true
        }
    }
}
