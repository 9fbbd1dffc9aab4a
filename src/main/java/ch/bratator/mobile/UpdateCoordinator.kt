/*
 * Checks for a newer APK release on a background thread and offers it in a dialog on the attached
 * activity. check() reserves a slot in UpdateGate and fetches on the single-thread executor. The
 * result is posted back to the main looper, where it frees the gate, filters by package, installed
 * version code, SDK and any stored deferral, and keeps the best candidate in pending. attach and
 * detach track the host activity. Accepting records the version in the gate and opens a browser,
 * while declining or cancelling stores a one-day deferral.
 */
package ch.bratator.mobile

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.widget.Toast
import java.io.IOException
import java.util.concurrent.Executors
import org.json.JSONException

internal class UpdateCoordinator(private val app: Application) {
    private val handler = Handler(Looper.getMainLooper())
    private val executor = Executors.newSingleThreadExecutor()
    private val gate = UpdateGate()
    /**
     * Keys are "deferred_until_<versionCode>" holding wall-clock millis. A missing key reads as 0,
     * which never blocks an offer.
     */
    private val preferences = app.getSharedPreferences("android_updates", Context.MODE_PRIVATE)
    private var activity: Activity? = null
    private var pending: UpdateRelease? = null
    private var dialog: AlertDialog? = null

    fun attach(activity: Activity) {
        this.activity = activity
        // A release found while no activity was attached is shown as soon as one attaches.
        showPending()
    }

    fun detach(activity: Activity) {
        // A detach from an activity other than the current one is ignored, so a late stop of an
        // old activity does not clear a newer host.
        if (this.activity !== activity) return
        // dismiss does not fire the cancel listener, so pending survives and is offered again at
        // the next attach.
        dialog?.dismiss()
        dialog = null
        this.activity = null
    }

    fun check() {
        // A refused slot (check running, or the last began under 30 seconds ago) skips the fetch
        // entirely.
        if (!gate.begin(SystemClock.elapsedRealtime())) return
        executor.execute {
            val release = try {
                UpdateClient().fetch()
            } catch (e: IOException) {
                Log.i(TAG, "Update check unavailable (network or HTTP).")
                null
            } catch (e: JSONException) {
                Log.w(TAG, "Invalid update metadata.")
                null
            } catch (e: IllegalArgumentException) {
                Log.w(TAG, "Rejected update metadata.")
                null
            }
            // Results are applied on the main thread.
            handler.post {
                // The gate is freed before the null check, so a failed fetch does not block later
                // checks beyond the 30-second spacing.
                gate.end()
                if (release == null) return@post
                val installed = app.packageManager.getPackageInfo(app.packageName, 0).longVersionCode
                if (!release.isNewerFor(app.packageName, installed, Build.VERSION.SDK_INT)) return@post
                val now = System.currentTimeMillis()
                // For example, if version 42 was deferred until time T, it is skipped before T and
                // offered again from T on, unless 42 was already consumed.
                val allowed = gate.canOffer(
                    release = release,
                    deferredCode = release.versionCode,
                    deferredUntil = preferences.getLong("deferred_until_${release.versionCode}", 0),
                    now = now,
                )
                if (!allowed) return@post
                // Only a strictly higher version replaces the held candidate; an equal or lower
                // one found later is dropped.
                if (pending == null || release.versionCode > pending!!.versionCode) pending = release
                showPending()
            }
        }
    }

    private fun showPending() {
        val host = activity ?: return
        val release = pending ?: return
        // An open dialog blocks a second one; pending stays and is shown once the dialog is
        // cleared.
        if (host.isFinishing || host.isDestroyed || dialog != null) return
        dialog = AlertDialog.Builder(host)
            .setTitle(host.getString(R.string.update_available, release.versionName))
            .setMessage(release.releaseNotes)
            .setPositiveButton(R.string.update_now) { _, _ ->
                consume(release)
                // consume runs first, so this version is not offered again in this process even if
                // no browser opens.
                openBrowser(host, release)
            }
            .setNegativeButton(R.string.update_later) { _, _ -> defer(release) }
            .setOnCancelListener { defer(release) }
            .create()
            .also { it.show() }
    }

    private fun consume(release: UpdateRelease) {
        gate.consume(release.versionCode)
        pending = null
        dialog = null
    }

    // Postpones the offer for this version by one day.
    private fun defer(release: UpdateRelease) {
        // For example, at now = 1,000,000 ms the stored limit is 87,400,000 ms, since one day is
        // 86,400,000 ms.
        preferences.edit().putLong(
            "deferred_until_${release.versionCode}",
            System.currentTimeMillis() + 24L * 60L * 60L * 1_000L,
        ).apply()
        pending = null
        dialog = null
    }

    // Opens the download in an installed browser, preferring the default one.
    private fun openBrowser(host: Activity, release: UpdateRelease) {
        // The URL was already checked in parse, and it is checked again right before it is handed
        // to another app.
        if (!UpdateRelease.validApkUrl(release.apkUrl, release.versionCode)) {
            Log.w(TAG, "Rejected download URL.")
            return
        }
        // ACTION_MAIN with CATEGORY_APP_BROWSER lists browser apps. distinct removes apps that
        // expose several such activities.
        val externalBrowser = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_BROWSER)
        val browsers = app.packageManager.queryIntentActivities(externalBrowser, 0)
            .map { it.activityInfo.packageName }
            .distinct()
        if (browsers.isEmpty()) {
            Toast.makeText(host, R.string.no_link_application, Toast.LENGTH_LONG).show()
            return
        }

        val defaultBrowser = app.packageManager.resolveActivity(
            externalBrowser,
            PackageManager.MATCH_DEFAULT_ONLY,
        )?.activityInfo?.packageName
        val download = Intent(Intent.ACTION_VIEW, Uri.parse(release.apkUrl))
            .addCategory(Intent.CATEGORY_BROWSABLE)
        val intent = when {
            // A null or non-browser default resolution is not in the list, so the code falls
            // through to the other cases.
            defaultBrowser in browsers -> download.setPackage(defaultBrowser)
            browsers.size == 1 -> download.setPackage(browsers.single())
            else -> Intent.createChooser(
                download.setPackage(browsers.first()),
                host.getString(R.string.update_browser),
            ).putExtra(
                Intent.EXTRA_INITIAL_INTENTS,
                browsers.drop(1).map { Intent(download).setPackage(it) }.toTypedArray(),
            )
        }
        // The chosen browser may still refuse the intent, and this case gets the same toast as
        // having no browser.
        try {
            host.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(host, R.string.no_link_application, Toast.LENGTH_LONG).show()
        }
    }

    private companion object {
        const val TAG = "BratatorUpdates"
    }
}
