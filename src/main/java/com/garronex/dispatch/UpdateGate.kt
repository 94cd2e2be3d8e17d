/*
 * Shows update prompts over the app's content, driven by the result of Updater.check(). UpdateGate
 * keeps the check result, a dismissal flag and the install-permission flag in remembered state,
 * and repeats the check each time the screen resumes. Depending on the result, it draws either a
 * dismissible banner or a full-screen blocker on top of the content. Both surfaces get an
 * UpdateRunner from rememberUpdateRunner and read its downloading, failed and progress fields to
 * pick what to draw. UpdateControls renders the progress bar or the action button for both of
 * them.
 */
package com.garronex.dispatch

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import com.garronex.dispatch.data.Updater

/**
 * Wraps the app's UI and layers update UX over it:
 *  - optional update -> normal content + a small dismissible banner
 *  - forced update   -> full-screen blocker over the content
 *  - up to date      -> normal content only
 *
 * Updates are re-checked on every ON_RESUME (including launch and returning
 * from the installer), not only once.
 *
 * Checks are best-effort: a failed check leaves the current state unchanged,
 * so a flaky connection never blocks the app.
 */
@Composable
fun UpdateGate(content: @Composable () -> Unit) {
    val ctx = LocalContext.current
    // Starts as UpToDate, so nothing is drawn over the content until a check succeeds.
    var state by remember { mutableStateOf<Updater.State>(Updater.State.UpToDate) }
    // Increments on every ON_RESUME, so the keyed LaunchedEffect below reruns
    // exactly when we should re-check.
    var checkTick by remember { mutableStateOf(0) }
    // Later checks never reset this flag. Once "Later" is tapped, the banner stays hidden while
    // this composable remains in composition, even if a later check returns Optional again.
    var dismissed by remember { mutableStateOf(false) }
    // Seeded at first composition so the first frame already shows the right button labels, before
    // the effect below has run.
    var canInstall by remember { mutableStateOf(Updater.canInstall(ctx)) }

    // The callback only bumps the counter and starts no work itself; the check runs in the keyed
    // LaunchedEffect instead.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        checkTick++
    }

    // A new key cancels the previous run of this block before starting a fresh one. So resuming
    // twice in quick succession leaves only the latest check able to set state.
    LaunchedEffect(checkTick) {
        // Re-check install permission too — the user may have just granted it
        // in Settings since they last looked.
        canInstall = Updater.canInstall(ctx)
        // A failed check keeps whatever state was already showing (or UpToDate
        // on the very first launch).
        runCatching { Updater.check() }.getOrNull()?.let { state = it }
    }

    Box(modifier = Modifier.fillMaxSize()) {
        // Content is composed first, so anything in the when below is drawn on top of it within
        // the same Box.
        content()

        // The value is copied into a local so the when branches can smart-cast it to access info;
        // a delegated var cannot be smart-cast.
        when (val s = state) {
            is Updater.State.Optional -> {
                if (!dismissed) OptionalUpdateBanner(s.info, canInstall) { dismissed = true }
            }
            is Updater.State.Forced -> ForcedUpdateOverlay(s.info, canInstall)
            Updater.State.UpToDate -> Unit
        }
    }
}

/** Shared download/install controller so both UI surfaces behave identically. */
@Composable
private fun rememberUpdateRunner(): UpdateRunner {
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    // The runner is remembered without keys, so each caller gets its own instance that lives as
    // long as that caller stays in composition. The coroutine scope is cancelled when the caller
    // leaves composition, for example when the state switches from Optional to Forced.
    return remember { UpdateRunner(scope, ctx) }
}

@Composable
private fun ForcedUpdateOverlay(info: Updater.Info, canInstall: Boolean) {
    val runner = rememberUpdateRunner()
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Bg)
            // Swallow all touches so the app underneath can't be used while a
            // required update is pending.
            .pointerInput(Unit) {
                // The loop never exits, so the handler stays active as long as the overlay is
                // shown.
                awaitPointerEventScope { while (true) awaitPointerEvent() }
            },
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(28.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            Text("🔥", fontSize = 40.sp)
            Spacer(Modifier.height(16.dp))
            Text(
                "Update required",
                color = TextMain,
                fontSize = 22.sp,
                fontWeight = FontWeight.ExtraBold,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                "A newer version of Bramble Courier (v${info.versionName}) is required to continue.",
                color = Muted,
                fontSize = 14.sp,
                lineHeight = 20.sp,
                textAlign = TextAlign.Center,
            )
            // The spacer is inside the let block, so no gap is left when there are no notes.
            info.notes?.let {
                Spacer(Modifier.height(10.dp))
                Text(it, color = Gold, fontSize = 13.sp, textAlign = TextAlign.Center, lineHeight = 18.sp)
            }
            Spacer(Modifier.height(24.dp))
            UpdateControls(runner, info, canInstall, full = true)
        }
    }
}

@Composable
private fun OptionalUpdateBanner(info: Updater.Info, canInstall: Boolean, onDismiss: () -> Unit) {
    val runner = rememberUpdateRunner()
    Box(
        modifier = Modifier.fillMaxSize().statusBarsPadding(),
        contentAlignment = Alignment.TopCenter,
    ) {
        // Padding is applied before the background (outer margin) and again after it (inner
        // padding), so the card is inset from the screen edges and its text is inset from the card
        // edge.
        Column(
            modifier = Modifier
                .padding(12.dp)
                .fillMaxWidth()
                .background(Card, RoundedCornerShape(14.dp))
                .padding(14.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text("Update available", color = TextMain, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            // Adds a leading space only when notes exist. For version 2.1 with notes "Fixes", the
            // text reads "Version 2.1 is ready. Fixes"; with null notes, it ends at "ready."
            val notes = info.notes?.let { " $it" } ?: ""
            Text("Version ${info.versionName} is ready.$notes",
                color = Muted, fontSize = 12.sp, lineHeight = 16.sp,
                modifier = Modifier.padding(top = 2.dp))
            Spacer(Modifier.height(10.dp))
            // While a download runs, the Later button disappears. The call below always takes the
            // progress branch of UpdateControls, because downloading is true there.
            if (runner.downloading) {
                UpdateControls(runner, info, canInstall, full = false)
            } else {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Button(
                        onClick = { runner.start(info) },
                        colors = ButtonDefaults.buttonColors(containerColor = Ember, contentColor = Color(0xFF1A1206)),
                    ) {
                        // The label depends on the canInstall value that the gate refreshes on
                        // each resume. After the user grants permission in Settings and returns,
                        // the label switches to "Update now".
                        Text(if (canInstall) "Update now" else "Enable & update",
                            fontWeight = FontWeight.Bold)
                    }
                    Spacer(Modifier.width(8.dp))
                    TextButton(onClick = onDismiss) { Text("Later", color = Muted) }
                }
                if (runner.failed) {
                    Text("Download failed — try again.", color = Ember, fontSize = 12.sp,
                        modifier = Modifier.padding(top = 6.dp))
                }
            }
        }
    }
}

/** Download progress + action button, shared by both surfaces. */
@Composable
private fun UpdateControls(runner: UpdateRunner, info: Updater.Info, canInstall: Boolean, full: Boolean) {
    if (runner.downloading) {
        LinearProgressIndicator(
            progress = { runner.progress.takeIf { it > 0f } ?: 0f },
            modifier = Modifier.fillMaxWidth().height(6.dp),
            color = Ember, trackColor = Card,
        )
        Spacer(Modifier.height(8.dp))
        // toInt truncates, so a progress of 0.456 displays as "Downloading… 45%".
        Text("Downloading… ${(runner.progress * 100).toInt()}%",
            color = Muted, fontSize = 12.sp, textAlign = TextAlign.Center)
    } else {
        Button(
            onClick = { runner.start(info) },
            modifier = if (full) Modifier.fillMaxWidth().height(52.dp) else Modifier,
            colors = ButtonDefaults.buttonColors(containerColor = Ember, contentColor = Color(0xFF1A1206)),
        ) {
            Text(
                if (canInstall) "Download & install" else "Enable install, then update",
                fontSize = 16.sp, fontWeight = FontWeight.Bold,
            )
        }
        // Shown only while permission is missing, and tied to the "Enable install, then update"
        // label above.
        if (!canInstall) {
            Spacer(Modifier.height(8.dp))
            Text("You'll be asked to allow installs from this app, then tap update again.",
                color = Muted, fontSize = 12.sp, textAlign = TextAlign.Center, lineHeight = 16.sp)
        }
        // Because the failure text sits in the non-downloading branch, it is hidden as soon as a
        // retry starts downloading.
        if (runner.failed) {
            Spacer(Modifier.height(8.dp))
            Text("Download failed — check your connection and try again.",
                color = Ember, fontSize = 12.sp, textAlign = TextAlign.Center)
        }
    }
}
