/*
 * Checks for a newer app build through ApkUpdateClient, downloads and verifies its archive, then
 * hands it to the system package installer. All network and file work goes through task, which
 * runs on a single-thread executor and sets busy so that only one operation runs at a time. The
 * fields release (the update found by the last check) and ready (an archive that has passed
 * verification) are set only on the UI thread, and they decide whether the install button
 * downloads or installs. Installing needs permission to request package installs. If that
 * permission is missing, the system settings screen is opened and onActivityResult resumes the
 * install.
 */
package org.galvono.hmx.android

import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.widget.Button
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import java.net.URI
import java.util.concurrent.Executors

class UpdatesActivity : HmxActivity() {
    /**
     * There is one worker thread, so queued actions run one after another, and the busy flag also
     * stops new ones from being queued.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private lateinit var client: ApkUpdateClient
    private var release: ApkUpdateInfo? = null
    /**
     * Stays null until an archive in the cache has passed verifyArchive, either during a check or
     * after a download.
     */
    private var ready: java.io.File? = null
    private var busy = false
    /**
     * Holds the last progress value seen, so that a UI update is posted only when the value
     * changes. It is reset to -1 before each download so that even a first report of 0 gets
     * posted.
     */
    private var lastProgress = -1

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        setContentView(R.layout.activity_updates)
        // If the profile cannot be read, a fixed origin is used instead.
        val origin = runCatching { SettingsStore(this).profile().origin }.getOrDefault("https://origin.example")
        client = ApkUpdateClient(applicationContext, URI(origin))
        findViewById<TextView>(R.id.update_version).text = getString(R.string.update_installed, packageManager.getPackageInfo(packageName, 0).versionName)
        findViewById<ImageButton>(R.id.update_back).setOnClickListener { finish() }
        findViewById<Button>(R.id.update_check).setOnClickListener { checkUpdate() }
        // The same button downloads until an archive is ready, then verifies that archive and
        // installs it.
        findViewById<Button>(R.id.update_install).setOnClickListener { if (ready != null) install() else download() }
        checkUpdate()
    }

    private fun message(text: String) { findViewById<TextView>(R.id.update_status).text = text }

    /**
     * A call made while another task is running is dropped. An exception from action is shown as
     * the status text, and finish is always posted afterwards.
     */
    private fun task(action: () -> Unit) {
        if (busy) return
        busy = true
        findViewById<Button>(R.id.update_check).isEnabled = false
        findViewById<Button>(R.id.update_install).isEnabled = false
        val finish = Runnable {
            // The runnable can arrive after the activity is destroyed, so views are left untouched
            // in that case.
            if (isDestroyed) return@Runnable
            busy = false
            findViewById<Button>(R.id.update_check).isEnabled = true
            // The install button is enabled again only if a check has found a release.
            findViewById<Button>(R.id.update_install).isEnabled = release != null
            findViewById<ProgressBar>(R.id.update_progress).visibility = android.view.View.GONE
        }
        worker.execute {
            try { action() }
            catch (error: Exception) { runOnUiThread { if (!isDestroyed) message(error.message ?: getString(R.string.settings_error)) } }
            finally { runOnUiThread(finish) }
        }
    }

    private fun checkUpdate() {
        message(getString(R.string.update_checking))
        task {
            val found = client.check()
            // A cached archive is reused only if it still verifies against the release.
            val archive = found?.let {
                // The cached file is named after the release's sha256. A verification error is
                // swallowed here, which leaves archive null so that a download is offered.
                java.io.File(cacheDir, "updates/${it.sha256}.apk").takeIf { file -> file.isFile && runCatching { client.verifyArchive(file, it) }.isSuccess }
            }
            runOnUiThread {
                if (isDestroyed) return@runOnUiThread
                release = found
                ready = archive
                findViewById<Button>(R.id.update_install).visibility = if (found == null) android.view.View.GONE else android.view.View.VISIBLE
                findViewById<Button>(R.id.update_install).setText(if (archive == null) R.string.update_download else R.string.update_install)
                // The size is in bytes and is shown in megabytes; for example, 15728640 / 1024 /
                // 1024.0 gives 15.0.
                message(if (found == null) getString(R.string.update_current) else getString(R.string.update_available, found.versionName, found.size / 1024 / 1024.0))
            }
        }
    }

    private fun download() {
        val found = release ?: return
        lastProgress = -1
        findViewById<ProgressBar>(R.id.update_progress).visibility = android.view.View.VISIBLE
        message(getString(R.string.update_downloading))
        task {
            // The callback runs on the worker thread, and only changed values are posted to the
            // progress bar.
            val file = client.download(found) { progress ->
                if (progress != lastProgress) {
                    lastProgress = progress
                    runOnUiThread { if (!isDestroyed) findViewById<ProgressBar>(R.id.update_progress).progress = progress }
                }
            }
            runOnUiThread {
                if (isDestroyed) return@runOnUiThread
                ready = file
                findViewById<Button>(R.id.update_install).setText(R.string.update_install)
                message(getString(R.string.update_verified))
                // Once the download succeeds, installation is requested at once without a second
                // tap.
                requestInstall()
            }
        }
    }

    private fun install() {
        val file = ready ?: return
        val found = release ?: return
        task {
            // The archive is verified again just before installing. If this throws, the task shows
            // the error and no install is requested.
            client.verifyArchive(file, found)
            runOnUiThread { if (!isDestroyed) requestInstall() }
        }
    }

    private fun requestInstall() {
        // Without install permission, this opens the per-app unknown-sources settings. Request
        // code 701 is matched in onActivityResult.
        if (!packageManager.canRequestPackageInstalls()) {
            message(getString(R.string.update_permission))
            @Suppress("DEPRECATION")
            startActivityForResult(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName")), 701)
            return
        }
        val file = ready ?: return
        // Builds a content URI under the authority "<package>.updates" whose only path segment is
        // the archive's file name.
        val uri = Uri.Builder().scheme("content").authority("$packageName.updates").appendPath(file.name).build()
        val intent = Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
        // The clip data together with the read-grant flag gives the installer read access to this
        // URI.
        intent.clipData = ClipData.newRawUri("HMX update", uri)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(intent)
    }

    @Deprecated("Android 10 compatible installer permission flow")
    override fun onActivityResult(request: Int, result: Int, data: Intent?) {
        super.onActivityResult(request, result, data)
        // Resumes only for request 701, when an archive is ready and the permission is now
        // granted; install then verifies the archive again.
        if (request == 701 && ready != null && packageManager.canRequestPackageInstalls()) install()
    }

    /**
     * shutdownNow interrupts any running task, and posted callbacks skip their work once
     * isDestroyed is true.
     */
    override fun onDestroy() { client.close(); worker.shutdownNow(); super.onDestroy() }
}
