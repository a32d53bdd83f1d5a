/*
 * Checks a remote version file for a newer build number, asks the user, downloads the APK into the
 * app cache with a progress dialog, and then starts the system installer. The installer only
 * starts after the package name and signing certificate match the installed app. Network work runs
 * on daemon threads, and every UI step is posted back through a main-looper Handler. The
 * isChecking flag is shared by all of these steps: it blocks a second check from starting, and
 * each path resets it when it finishes or is dismissed. initialize must be called before a
 * download, and a cached APK is always offered before any new network check.
 */
package com.bravitix.client

import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * Handles checking for, downloading and installing app updates.
 *
 * Flow:
 * 1. Check version.json in the background
 * 2. If the server build is newer: ask the user, then download the APK to cache
 * 3. If CharacterSelectActivity is still alive: show "Install" / "Later",
 *    otherwise post a notification
 * 4. Notification tap → broadcast to UpdateInstallReceiver
 */
object AppUpdater {

    private const val VERSION_URL = "http://updates.example/files/version.json"
    private const val APK_URL = "http://updates.example/files/client.apk"
    private const val CACHED_APK_FILENAME = "update_pending.apk"
    private const val NOTIF_CHANNEL_UPDATE = "ck_update"
    /**
     * Used as both the notification id and the PendingIntent request code, so the cancel in
     * installCachedUpdate removes the same notification that sendReadyNotification posted.
     */
    private const val NOTIF_READY_ID = 8888
    private const val CONNECT_TIMEOUT_MS = 5000
    private const val READ_TIMEOUT_MS = 10000
    private const val BUFFER_SIZE = 8192
    /**
     * A progress update is posted only after the percentage grows by at least this many points, so
     * a full download posts about 20 UI updates rather than one per buffer.
     */
    private const val PROGRESS_UPDATE_THRESHOLD = 5

    /**
     * Set when checkAndUpdate or checkForUpdate begins, and both return at once while it is true.
     * It is cleared in the check's finally block, by the No and Later buttons, and when a download
     * or install ends. promptAndDownload neither reads nor sets it.
     */
    private var isChecking = false
    private var progressDialog: ProgressDialog? = null
    private var lastActivity: CharacterSelectActivity? = null
    /**
     * Read only by downloadApk, which uses it for the cache file and for the fallback
     * notification.
     */
    private var context: Context? = null

    /**
     * Stores the context used for downloading updates.
     */
    fun initialize(ctx: Context) {
        // Must run before any download: downloadApk returns without fetching anything while this
        // is null. The object keeps whatever context is passed here for as long as it exists.
        context = ctx
    }

    /**
     * Shows the install dialog if an update is already cached,
     * otherwise checks for a newer version in the background.
     */
    fun checkAndUpdate(activity: CharacterSelectActivity) {
        // Guards against a second check while one is running or while its dialog is still open.
        if (isChecking) return
        lastActivity = activity
        isChecking = true

        // If a cached update exists, show install prompt immediately
        if (hasCachedApk(activity)) {
            // Posted to the main looper, so the dialog appears after this call returns. The flag
            // is cleared right away because no background work follows.
            Handler(Looper.getMainLooper()).post {
                showInstallDialog(activity)
            }
            isChecking = false
            return
        }

        // Otherwise check for updates in background
        val thread = Thread { checkVersion(activity) }
        // A daemon thread does not keep the process alive on its own. checkVersion resets
        // isChecking in its finally block.
        thread.isDaemon = true
        thread.start()
    }

    /**
     * Checks for a newer version and invokes the callback on the main thread
     * if one is available or already cached.
     */
    fun checkForUpdate(activity: CharacterSelectActivity, onUpdateAvailable: () -> Unit) {
        if (isChecking) return
        lastActivity = activity
        isChecking = true

        // If cached update exists, show immediately
        if (hasCachedApk(activity)) {
            Handler(Looper.getMainLooper()).post {
                onUpdateAvailable()
            }
            isChecking = false
            return
        }

        // Check version in background
        val thread = Thread {
            // Same request and comparison as checkVersion, but on success it runs the caller's
            // callback instead of showing the built-in dialog.
            try {
                val url = URL(VERSION_URL)
                val connection = url.openConnection() as HttpURLConnection
                connection.connectTimeout = CONNECT_TIMEOUT_MS
                connection.readTimeout = READ_TIMEOUT_MS
                connection.requestMethod = "GET"
                connection.connect()

                if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                    DiagnosticLogger.log("AppUpdater", "HTTP error: ${connection.responseCode}")
                    connection.disconnect()
                    // Leaving the lambda from inside try still runs the finally block, so
                    // isChecking is reset on this path too.
                    return@Thread
                }

                val jsonText = connection.inputStream.bufferedReader().use { it.readText() }
                // Pulls the digits after "buildNumber" without a JSON parser. For example,
                // {"buildNumber": 42} gives 42. A missing field, or a number too large for Int,
                // gives 0, which never exceeds an installed build, so no update is offered.
                val buildMatch = Regex("\"buildNumber\"\\s*:\\s*(\\d+)").find(jsonText)
                val serverBuild = buildMatch?.groupValues?.get(1)?.toIntOrNull() ?: 0
                val currentBuild = getCurrentBuildNumber(activity)

                DiagnosticLogger.log("AppUpdater", "Version check: server=$serverBuild, current=$currentBuild")

                // Strictly greater: an equal build counts as up to date.
                if (serverBuild > currentBuild) {
                    DiagnosticLogger.log("AppUpdater", "Update available: $serverBuild > $currentBuild")
                    Handler(Looper.getMainLooper()).post {
                        onUpdateAvailable()
                    }
                } else {
                    DiagnosticLogger.log("AppUpdater", "No update needed")
                }

                connection.disconnect()
            } catch (e: Exception) {
                DiagnosticLogger.log("AppUpdater", "Version check failed: ${e.message}")
            } finally {
                isChecking = false
            }
        }
        thread.isDaemon = true
        thread.start()
    }

    /**
     * Shows the install dialog if an update is cached, otherwise asks to download it.
     */
    fun promptAndDownload(activity: CharacterSelectActivity) {
        // Used when the caller already knows an update exists, so no version request is made here.
        if (hasCachedApk(activity)) {
            showInstallDialog(activity)
            return
        }

        AlertDialog.Builder(activity)
            .setTitle("Update Available")
            .setMessage("An update is available. Download and install now?")
            .setNegativeButton("Not Now", null)
            .setPositiveButton("Download") { _, _ ->
                startDownload(activity)
            }
            .setCancelable(false)
            .show()
    }

    /**
     * Background check — silently fetch version.json and offer the update if newer.
     */
    private fun checkVersion(activity: CharacterSelectActivity) {
        try {
            val url = URL(VERSION_URL)
            val connection = url.openConnection() as HttpURLConnection
            connection.connectTimeout = CONNECT_TIMEOUT_MS
            connection.readTimeout = READ_TIMEOUT_MS
            connection.requestMethod = "GET"
            connection.connect()

            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                DiagnosticLogger.log("AppUpdater", "HTTP error: ${connection.responseCode}")
                connection.disconnect()
                return
            }

            val jsonText = connection.inputStream.bufferedReader().use { it.readText() }
            // Simple JSON field extraction (no external parser needed)
            val buildMatch = Regex("\"buildNumber\"\\s*:\\s*(\\d+)").find(jsonText)
            val serverBuild = buildMatch?.groupValues?.get(1)?.toIntOrNull() ?: 0

            val currentBuild = getCurrentBuildNumber(activity)
            DiagnosticLogger.log("AppUpdater", "Version check: server=$serverBuild, current=$currentBuild")

            // For example, server 42 and current 41 shows the dialog, while server 41 and current
            // 41 only logs.
            if (serverBuild > currentBuild) {
                DiagnosticLogger.log("AppUpdater", "Update available: $serverBuild > $currentBuild")
                Handler(Looper.getMainLooper()).post {
                    showUpdateAvailableDialog(activity)
                }
            } else {
                DiagnosticLogger.log("AppUpdater", "No update needed")
            }

            connection.disconnect()
        } catch (e: Exception) {
            DiagnosticLogger.log("AppUpdater", "Version check failed: ${e.message}")
        } finally {
            isChecking = false
        }
    }

    /**
     * No clears the guard flag. Yes leaves it set until the download path clears it.
     */
    private fun showUpdateAvailableDialog(activity: CharacterSelectActivity) {
        AlertDialog.Builder(activity)
            .setTitle("Update Available")
            .setMessage("A new update is available. Would you like to download it now?")
            .setNegativeButton("No") { _, _ ->
                // User dismissed the update
                isChecking = false
            }
            .setPositiveButton("Yes") { _, _ ->
                startDownload(activity)
            }
            .setCancelable(false)
            .show()
    }

    private fun startDownload(activity: CharacterSelectActivity) {
        // Kept in a field so the download thread's posted callbacks can update and dismiss it. max
        // is 100 so that progress can be set directly as a percentage.
        progressDialog = ProgressDialog(activity).apply {
            setTitle("Downloading Update")
            setMessage("Downloading update... 0%")
            isIndeterminate = false
            max = 100
            setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
            setCancelable(false)
            show()
        }

        val thread = Thread { downloadApk(activity) }
        thread.isDaemon = true
        thread.start()
    }

    private fun downloadApk(activity: CharacterSelectActivity) {
        // Without initialize the method ends here with nothing fetched.
        val ctx = context ?: return
        val cacheFile = getCachedApkFile(ctx)
        // The download goes to a part file and takes the cached name only once complete, so a cut
        // download is never offered as a ready update.
        val partFile = File(cacheFile.path + ".part")
        var connection: HttpURLConnection? = null
        try {
            val url = URL(APK_URL)
            connection = url.openConnection() as HttpURLConnection
            connection.connectTimeout = CONNECT_TIMEOUT_MS
            connection.readTimeout = READ_TIMEOUT_MS
            connection.requestMethod = "GET"
            connection.connect()

            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                Handler(Looper.getMainLooper()).post {
                    progressDialog?.dismiss()
                    Toast.makeText(
                        activity,
                        "Failed to download update (HTTP ${connection.responseCode})",
                        Toast.LENGTH_SHORT
                    ).show()
                    isChecking = false
                }
                connection.disconnect()
                return
            }

            // This is -1 when the server sends no length. In that case the bar stays at 0 while
            // the file still downloads in full.
            val fileSize = connection.contentLength
            val inputStream = connection.inputStream
            FileOutputStream(partFile).use { fileOut ->
                val buffer = ByteArray(BUFFER_SIZE)
                var bytesRead = 0
                var totalBytesRead = 0
                var lastPercentReported = 0

                // read returns -1 only at end of stream. Each chunk is appended in order, using
                // only the bytesRead bytes that were filled.
                while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                    fileOut.write(buffer, 0, bytesRead)
                    totalBytesRead += bytesRead

                    if (fileSize > 0) {
                        // The product is taken as a Long so that files over about 21 MB do not
                        // overflow Int. For example, 30,000,000 of 60,000,000 bytes gives
                        // 3,000,000,000 / 60,000,000 = 50.
                        val percent = ((totalBytesRead.toLong() * 100) / fileSize).toInt()
                        // With the last report at 10, a reading of 14 is skipped and 15 is posted.
                        if (percent - lastPercentReported >= PROGRESS_UPDATE_THRESHOLD) {
                            lastPercentReported = percent
                            Handler(Looper.getMainLooper()).post {
                                progressDialog?.progress = percent
                                progressDialog?.setMessage("Downloading update... $percent%")
                            }
                        }
                    }
                }
            }

            inputStream.close()
            connection.disconnect()
            // A failed rename throws into the catch block below, which deletes the part file and
            // reports the error.
            if (!partFile.renameTo(cacheFile)) throw java.io.IOException("cannot move the download into place")

            Handler(Looper.getMainLooper()).post {
                progressDialog?.dismiss()
                // If originating activity still alive: show install prompt
                if (activity.isDestroyed.not()) {
                    showInstallDialog(activity)
                } else {
                    // Activity is gone; post notification
                    sendReadyNotification(ctx)
                }
                isChecking = false
            }
        } catch (e: Exception) {
            // Delete partial download
            connection?.disconnect()
            // Only the part file is removed; any earlier complete cached APK is left alone.
            partFile.delete()
            Handler(Looper.getMainLooper()).post {
                progressDialog?.dismiss()
                Toast.makeText(activity, "Failed to download update: ${e.message}", Toast.LENGTH_SHORT).show()
                isChecking = false
            }
        }
    }

    /**
     * Show dialog: "Ready to Install" [Install] [Later]
     */
    private fun showInstallDialog(activity: CharacterSelectActivity) {
        // Covers calls posted from checkAndUpdate that run after the activity has gone.
        if (activity.isDestroyed) {
            sendReadyNotification(activity)
            return
        }
        AlertDialog.Builder(activity)
            .setTitle("Ready to Install")
            .setMessage("Update downloaded. Install now?")
            .setNegativeButton("Later") { _, _ ->
                isChecking = false
            }
            .setPositiveButton("Install") { _, _ ->
                installCachedUpdate(activity)
            }
            .setCancelable(false)
            .show()
    }

    /**
     * Trigger Android install of the cached APK.
     */
    fun installCachedUpdate(ctx: Context) {
        try {
            val pm = ctx.packageManager
            // When the user has not yet allowed installs from this app, this opens the settings
            // page and stops here. Installing needs another call after the user grants permission.
            if (pm.canRequestPackageInstalls() == false) {
                // Request permission
                val settingsIntent = Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                settingsIntent.data = Uri.parse("package:${ctx.packageName}")
                ctx.startActivity(settingsIntent)
                return
            }

            val cacheFile = getCachedApkFile(ctx)
            if (cacheFile.exists() == false) {
                Toast.makeText(ctx, "Update file not found", Toast.LENGTH_SHORT).show()
                return
            }

            // A file that fails the check is deleted, so the next hasCachedApk returns false and a
            // fresh download is offered.
            if (hasSameSigner(ctx, cacheFile) == false) {
                cacheFile.delete()
                Toast.makeText(ctx, "Update file could not be verified", Toast.LENGTH_SHORT).show()
                isChecking = false
                return
            }

            // The authority must match a FileProvider declared for packageName plus
            // ".fileprovider". Otherwise this throws, and the catch below shows a toast.
            val apkUri = FileProvider.getUriForFile(
                ctx,
                "${ctx.packageName}.fileprovider",
                cacheFile
            )

            val installIntent = Intent(Intent.ACTION_VIEW)
            installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive")
            // Lets the installer read the content URI. NEW_TASK allows the start from a
            // non-activity context.
            installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

            ctx.startActivity(installIntent)
            // The installer reads the cached APK for as long as the user takes to confirm, so it
            // stays; hasCachedApk deletes it once this build is no older than it.
            Handler(Looper.getMainLooper()).postDelayed({
                // Cancel notification if posted
                val notifManager = ctx.getSystemService(NotificationManager::class.java)
                notifManager?.cancel(NOTIF_READY_ID)
            }, 1000)
            // Cleared as soon as the installer starts; the user's answer in the installer is not
            // tracked.
            isChecking = false
        } catch (e: Exception) {
            Toast.makeText(ctx, "Failed to install update: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Post notification "BraviTix Update Ready" with tap-to-install action.
     */
    private fun sendReadyNotification(ctx: Context) {
        try {
            // Without a NotificationManager nothing is posted.
            val notifManager = ctx.getSystemService(NotificationManager::class.java) ?: return
            val intent = Intent(ctx, UpdateInstallReceiver::class.java)
            intent.action = "com.bravitix.client.ACTION_INSTALL_UPDATE"
            // The request code and action identify this PendingIntent. UPDATE_CURRENT reuses and
            // refreshes an existing one, and IMMUTABLE is required for PendingIntents on Android
            // 12 and later.
            val pendingIntent = PendingIntent.getBroadcast(
                ctx,
                NOTIF_READY_ID,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            val notif = Notification.Builder(ctx, NOTIF_CHANNEL_UPDATE)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle("BraviTix Update Ready")
                .setContentText("Tap to install the update")
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build()

            // Reposting under the same id replaces an earlier ready notification instead of adding
            // a second one.
            notifManager.notify(NOTIF_READY_ID, notif)
        } catch (_: Exception) { }
    }

    private fun getCachedApkFile(ctx: Context): File {
        // Fixed name in cacheDir, so at most one update is cached. If the system clears the cache,
        // hasCachedApk returns false.
        return File(ctx.cacheDir, CACHED_APK_FILENAME)
    }

    private fun hasCachedApk(ctx: Context): Boolean {
        val apk = getCachedApkFile(ctx)
        // An update that is installed already is no newer than this build: it is deleted, not
        // offered again.
        @Suppress("DEPRECATION")
        val apkBuild = if (!apk.exists()) null else ctx.packageManager.getPackageArchiveInfo(apk.path, 0)
            ?.let { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) it.longVersionCode.toInt() else it.versionCode }
        // For example, a cached build of 42 with 42 installed is deleted and false is returned.
        // When the archive cannot be parsed, apkBuild is null and the file is kept and still
        // reported as present.
        if (apkBuild != null && apkBuild <= getCurrentBuildNumber(ctx)) apk.delete()
        return apk.exists()
    }

    /**
     * True if the APK is this app's package, signed by the same certificate as the installed app.
     */
    @Suppress("DEPRECATION")
    private fun hasSameSigner(ctx: Context, apk: File): Boolean {
        // Any exception, such as a missing or unreadable file, counts as not verified.
        return try {
            val pm = ctx.packageManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val flags = PackageManager.GET_SIGNING_CERTIFICATES
                val archive = pm.getPackageArchiveInfo(apk.path, flags) ?: return false
                if (archive.packageName != ctx.packageName) return false
                val archiveInfo = archive.signingInfo ?: return false
                val installedSigners = pm.getPackageInfo(ctx.packageName, flags)
                    .signingInfo?.apkContentsSigners ?: return false
                if (installedSigners.isEmpty()) return false
                // With several signers, the archive must have exactly the installed set. With one
                // signer, its rotation history only needs to contain an installed certificate, so
                // an APK signed with a rotated key still passes.
                if (archiveInfo.hasMultipleSigners()) {
                    archiveInfo.apkContentsSigners.toSet() == installedSigners.toSet()
                } else {
                    val history = archiveInfo.signingCertificateHistory ?: return false
                    installedSigners.any { it in history }
                }
            } else {
                val flags = PackageManager.GET_SIGNATURES
                val archive = pm.getPackageArchiveInfo(apk.path, flags) ?: return false
                if (archive.packageName != ctx.packageName) return false
                val archiveSigners = archive.signatures ?: return false
                val installedSigners = pm.getPackageInfo(ctx.packageName, flags).signatures ?: return false
                // Before API 28 the archive's signatures must be non-empty and equal, as a set, to
                // the installed app's.
                archiveSigners.isNotEmpty() && archiveSigners.toSet() == installedSigners.toSet()
            }
        } catch (_: Exception) {
            false
        }
    }

    private fun getCurrentBuildNumber(ctx: Context): Int {
        return try {
            val pm = ctx.packageManager
            val packageInfo = pm.getPackageInfo(ctx.packageName, 0)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // Only the low 32 bits of longVersionCode are kept. If the lookup fails, the
                // result is 0.
                packageInfo.longVersionCode.toInt()
            } else {
                packageInfo.versionCode
            }
        } catch (_: Exception) {
            0
        }
    }
}
