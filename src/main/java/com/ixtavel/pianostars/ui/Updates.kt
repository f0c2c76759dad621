/*
 * Lays out the updates tab as a Compose panel whose remembered states (url, status, isError,
 * remote, progress, apk, busy) are shared by the check, download and browser buttons. A check
 * first validates the typed address with UpdateLogic.versionJsonUrl and saves it, then fetches the
 * remote version in a coroutine and keeps it only if UpdateLogic.isNewer says it beats the
 * installed build code. Once remote is set, the download row appears; a download feeds progress,
 * stores the file in apk and passes it to installNow, which either opens the install-permission
 * settings or starts the installer. While busy is true, the check and download buttons are
 * disabled.
 */
package com.ixtavel.pianostars.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixtavel.pianostars.BuildConfig
import com.ixtavel.pianostars.update.RemoteVersion
import com.ixtavel.pianostars.update.UpdateLogic
import com.ixtavel.pianostars.update.Updater

import java.io.File

import kotlinx.coroutines.launch

/**
 * The "updates" tab: shows the installed version, checks the saved address
 * for a newer build, and downloads and installs it on request.
 */
@Composable
fun UpdatesPanel() {
    val context = LocalContext.current
    val updater = remember { Updater(context.applicationContext) }
    val scope = rememberCoroutineScope()
    // Because of remember, the saved address is read only when the panel first composes; later
    // edits stay in url until a check calls saveUrl.
    val url = remember { mutableStateOf(updater.savedUrl(BuildConfig.UPDATE_URL)) }
    val status = remember { mutableStateOf("") }
    val isError = remember { mutableStateOf(false) }
    val remote = remember { mutableStateOf<RemoteVersion?>(null) }
    // Values from 0 to 0.999 show the progress bar; 1f after a finished download and -1f after a
    // failed one both hide it.
    val progress = remember { mutableStateOf(-1f) }    // -1 = idle
    val apk = remember { mutableStateOf<File?>(null) } // downloaded, ready to install
    val busy = remember { mutableStateOf(false) }

    Text("Installed: version ${BuildConfig.VERSION_NAME} (build ${BuildConfig.VERSION_CODE})", fontWeight = FontWeight.Bold, color = PS.ink)

    OutlinedTextField(
        value = url.value,
        onValueChange = { url.value = it },
        modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
        label = { Text("Update address") },
        singleLine = true,
        shape = RoundedCornerShape(16.dp),
    )
    Text("Piano Stars reads <address>/app/version.json there. Nothing else goes online.",
        color = PS.soft, fontSize = 12.sp)

    Row(
        Modifier.padding(top = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        BigButton(
            if (busy.value) "Checking…" else "Check for updates", "🔄", PS.blue, fontSize = 15.sp,
            enabled = !busy.value, minHeight = 48.dp,
        ) {
            // Clearing remote hides the download row, and clearing apk stops a file from an
            // earlier check being installed for a different remote version.
            busy.value = true
            isError.value = false
            status.value = "Checking…"
            remote.value = null
            apk.value = null
            // Reject a mistyped address before any network call.
            try {
                // The returned URL is discarded; the call is made only so that a malformed address
                // throws and its message can be shown.
                UpdateLogic.versionJsonUrl(url.value)
            } catch (e: Exception) {
                status.value = e.message ?: "Bad address"
                isError.value = true
                busy.value = false
                // This returns before saveUrl, so a rejected address is never stored, and busy is
                // released so the button works again.
                return@BigButton
            }
            // The address is saved before the network call, so it stays saved even if the check
            // then fails.
            updater.saveUrl(url.value)
            scope.launch {
                try {
                    val r = updater.check(url.value)
                    // Compares against the installed build, the one shown in the Installed label.
                    if (UpdateLogic.isNewer(r, BuildConfig.VERSION_CODE)) {
                        remote.value = r
                        status.value = "Update available: version ${r.name} 🎉"
                    } else {
                        status.value = "You're up to date ✅ (newest is ${r.name})"
                    }
                } catch (e: Exception) {
                    status.value = e.message ?: "Couldn't check for updates."
                    isError.value = true
                }
                // Reached after both success and a caught failure, so the button is always
                // re-enabled.
                busy.value = false
            }
        }
    }

    if (status.value.isNotEmpty()) {
        Text(status.value, color = if (isError.value) PS.red else PS.ink,
            modifier = Modifier.padding(top = 8.dp))
    }

    val r = remote.value
    if (r != null) {
        // For example, a fraction of 0.5 falls in range and draws the bar half full.
        if (progress.value in 0f..0.999f) {
            LinearProgressIndicator(progress = { progress.value },
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp))
        }
        Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top) {
            BigButton(
                if (apk.value != null) "Install" else "Download & install", "⬇️", PS.green,
                fontSize = 15.sp, enabled = !busy.value, minHeight = 48.dp,
            ) {
                // A file kept from an earlier download is installed straight away without
                // downloading again, such as after the user has granted the install permission.
                val ready = apk.value
                if (ready != null) {
                    installNow(updater, status, isError, ready)
                    return@BigButton
                }
                busy.value = true
                isError.value = false
                status.value = "Downloading version ${r.name}…"
                progress.value = 0f
                scope.launch {
                    try {
                        // Each fraction reported by download is written into progress, which
                        // recomposes the bar above.
                        val file = updater.download(r) { fraction -> progress.value = fraction }
                        apk.value = file
                        progress.value = 1f
                        // Open the system installer right after the download.
                        installNow(updater, status, isError, file)
                    } catch (e: Exception) {
                        // On failure the progress resets to idle and the message points to the
                        // browser fallback below.
                        status.value = (e.message ?: "Download failed.") + " You can also use the browser button."
                        isError.value = true
                        progress.value = -1f
                    }
                    // Runs after installNow returns or after a caught failure, so the buttons are
                    // enabled again in both cases.
                    busy.value = false
                }
            }
            // Fallback: let a browser download the APK instead.
            BigButton("Open in browser", "🌐", PS.soft, fontSize = 15.sp, minHeight = 48.dp) {
                try {
                    // Any failure to open the browser is ignored and leaves the status text
                    // unchanged.
                    updater.openInBrowser(r.apkUrl)
                } catch (_: Exception) {
                }
            }
        }
    }
}

/**
 * Sends the user to the settings screen instead of installing when canInstall is false; apk stays
 * set, so a later tap on Install retries without downloading again.
 */
private fun installNow(
    updater: Updater,
    status: MutableState<String>,
    isError: MutableState<Boolean>,
    file: File,
) {
    if (!updater.canInstall()) {
        // Without the install permission, send the user to its settings screen first.
        status.value = "Allow \"Install unknown apps\" for Piano Stars on the next screen, then come back and tap Install."
        // This is guidance rather than a failure, so the text is shown in the normal colour.
        isError.value = false
        updater.openInstallPermissionSettings()
        return
    }
    try {
        updater.install(file)
        // Written once install returns without throwing; the update finishes only when the user
        // confirms on the system install screen.
        status.value = "Tap Update on the install screen to finish."
    } catch (e: Exception) {
        status.value = "Couldn't open the installer: ${e.message}"
        isError.value = true
    }
}
