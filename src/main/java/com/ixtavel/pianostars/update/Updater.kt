/*
 * Checks an update address for a newer build, downloads that build's APK into the app cache and
 * hands it to the system installer. The address lives in a private "updates" preferences file.
 * check builds the version.json address with UpdateLogic and parses it on the IO dispatcher.
 * download streams the APK there too, reporting progress. install shares the file through the
 * FileProvider, and canInstall with openInstallPermissionSettings let a caller get the
 * unknown-sources permission first.
 */
package com.ixtavel.pianostars.update

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Checks the update address for a newer build, downloads its APK and hands it to the installer. */
class Updater(private val context: Context) {
    private val prefs = context.getSharedPreferences("updates", Context.MODE_PRIVATE)

    fun savedUrl(default: String): String = prefs.getString("url", default) ?: default

    fun saveUrl(url: String) = prefs.edit().putString("url", url).apply()

    /** Reads and parses version.json under [url]; the APK's address may be relative to it. */
    suspend fun check(url: String): RemoteVersion = withContext(Dispatchers.IO) {
        val jsonUrl = URL(UpdateLogic.versionJsonUrl(url))
        val text = open(jsonUrl).inputStream.bufferedReader().use { it.readText() }
        val json = try { JSONObject(text) } catch (_: Exception) { throw IOException("The update server sent something that isn't version.json.") }
        RemoteVersion(json.getString("name"), json.getInt("build"), URL(jsonUrl, json.getString("apkUrl")).toString())
    }

    /** Saves the APK where @xml/file_paths shares it, reporting progress from 0 to 1. */
    suspend fun download(remote: RemoteVersion, onProgress: (Float) -> Unit): File = withContext(Dispatchers.IO) {
        // The build number in the name gives each build its own file, and downloading the same
        // build again overwrites it.
        val file = File(context.cacheDir, "updates/piano-stars-${remote.build}.apk")
        file.parentFile?.mkdirs()
        val conn = open(URL(remote.apkUrl))
        val total = conn.contentLengthLong
        var done = 0L
        conn.inputStream.use { input ->
            file.outputStream().use { out ->
                val buf = ByteArray(16 * 1024)
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    out.write(buf, 0, n)
                    done += n
                    // contentLengthLong is -1 when the server sends no length, so no progress is
                    // reported until the final 1f; with a length of 2048 bytes, 512 bytes read
                    // gives 0.25.
                    if (total > 0) onProgress((done.toFloat() / total).coerceAtMost(1f))
                }
            }
        }
        // A short body can only be detected when the length is known.
        if (total > 0 && done != total) throw IOException("The download stopped early.")
        onProgress(1f)
        file
    }

    fun canInstall(): Boolean = context.packageManager.canRequestPackageInstalls()

    fun openInstallPermissionSettings() = start(
        Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}")))

    /** Hands [file] to the system installer through the FileProvider. */
    fun install(file: File) {
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        start(Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
    }

    fun openInBrowser(url: String) = start(Intent(Intent.ACTION_VIEW, Uri.parse(url)))

    /**
     * NEW_TASK lets the intent start from a context that is not an Activity.
     */
    private fun start(intent: Intent) = context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))

    private fun open(url: URL): HttpURLConnection {
        val conn = try {
            (url.openConnection() as HttpURLConnection).apply { connectTimeout = 10_000; readTimeout = 20_000; connect() }
        } catch (e: IOException) {
            throw IOException("Couldn't reach the update server (${e.message}).")
        }
        // Any status other than 200 closes the connection and fails with the code in the message.
        if (conn.responseCode != HttpURLConnection.HTTP_OK) {
            conn.disconnect()
            throw IOException("The update server answered ${conn.responseCode} for $url.")
        }
        return conn
    }
}
