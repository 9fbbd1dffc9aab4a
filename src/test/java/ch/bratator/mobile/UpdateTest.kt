/*
 * Runs the update check end to end against a separate server process, launched from
 * stubs/UpdateServer.java, that serves a temporary folder. Before each test latest.json there
 * holds release 7 (name 1.0.5, minSdk 29); launching the app fetches it on a background thread,
 * and the tests idle the main looper until the offer dialog shows, then tap its buttons and read
 * the intent started. Browsers are made visible by adding ResolveInfos for the browser query,
 * which decides between a default browser, a single browser and a chooser. The remaining tests
 * call UpdateRelease, UpdateGate and UpdateForeground directly, with times as plain millisecond
 * numbers.
 */
package ch.bratator.mobile

import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import java.nio.file.Files
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.json.JSONException
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The update check against the update server's stand-in, stubs/UpdateServer.java, in its own process. */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    companion object {
        /**
         * Served as the server's root; latest.json goes under mobile/android in it.
         */
        private val folder = Files.createTempDirectory("updates")
        private val requests = LinkedBlockingQueue<String>()
        private lateinit var server: Process

        @BeforeClass
        @JvmStatic
        fun startServer() {
            // Uses the running JDK's java to run the single-file source. Merging stderr into
            // stdout means a startup error shows up as the first line in the check message below.
            server = ProcessBuilder(
                "${System.getProperty("java.home")}/bin/java", "stubs/UpdateServer.java",
                folder.toString(), "target/updates-example.p12",
            ).redirectErrorStream(true).start()
            val output = server.inputStream.bufferedReader()
            val first = output.readLine()
            // The class fails before any test unless the first output line starts with "Serving".
            check(first?.startsWith("Serving") == true) { "The update server did not start: $first" }
            // Each later output line goes into requests; the tests treat one as the sign that the
            // server got a fetch. Draining keeps the server from blocking on a full pipe, and the
            // daemon flag keeps the thread from holding the JVM open.
            thread(isDaemon = true) { output.forEachLine { requests.add(it) } }
        }

        @AfterClass
        @JvmStatic
        fun stopServer() {
            server.destroy()
        }

        /**
         * The APK name carries the versionCode, which validApkUrl requires to match the release's
         * code.
         */
        private fun apk(code: Long) = "https://updates.example/mobile/android/gestion-bratator-$code.apk"

        /**
         * A valid release by default; code and url let a test break exactly one field.
         */
        private fun release(code: Long = 7, url: String = apk(code)) = JSONObject()
            .put("applicationId", "ch.bratator.mobile").put("versionCode", code).put("versionName", "1.0.5")
            .put("minSdk", 29).put("apkUrl", url).put("releaseNotes", "Corrections.")
    }

    /**
     * The tests register browsers against this MAIN plus APP_BROWSER intent.
     */
    private val browserQuery = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_BROWSER)

    @Before
    fun publish() {
        // requests is emptied and latest.json rewritten, so every test starts from release 7 and
        // from no recorded requests.
        requests.clear()
        Files.createDirectories(folder.resolve("mobile/android"))
        Files.writeString(folder.resolve("mobile/android/latest.json"), release().toString())
    }

    @Test
    fun aNewerReleaseIsOfferedAndUpdateNowOpensItInABrowser() {
        addBrowser("org.example.browser", default = true)
        val activity = launch().get()
        val dialog = awaitDialog()
        // The title is formatted with the release's versionName, 1.0.5.
        assertEquals(activity.getString(R.string.update_available, "1.0.5"), shadowOf(dialog).title)

        // Update now opens the APK URL of code 7 with ACTION_VIEW, pinned to the default browser's
        // package.
        tap(dialog, AlertDialog.BUTTON_POSITIVE)
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(Uri.parse(apk(7)), opened.data)
        assertEquals("org.example.browser", opened.`package`)
    }

    @Test
    fun laterPutsTheOfferOffForTheDay() {
        val controller = launch()
        // Later puts the offer of version 7 off.
        tap(awaitDialog(), AlertDialog.BUTTON_NEGATIVE)

        // Back to the foreground after the 30 s between checks: latest.json is read again, and not offered.
        controller.pause().stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        requests.clear()
        controller.start().resume()
        assertNotNull(requests.poll(10, TimeUnit.SECONDS))
        // Twenty idles 50 ms apart give the fetched result time to reach the main thread; still
        // only the first dialog was ever shown.
        repeat(20) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(1, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun updateNowOpensTheDefaultBrowser() {
        addBrowser("org.example.first", default = false)
        addBrowser("org.example.second", default = true)
        // With two browsers, the one marked default is chosen.
        assertEquals("org.example.second", offerAndUpdate()!!.`package`)
    }

    @Test
    fun updateNowOpensTheOnlyBrowserThatIsNotTheDefault() {
        addBrowser("org.example.only", default = false)
        // A single browser is used directly even though it is not the default.
        assertEquals("org.example.only", offerAndUpdate()!!.`package`)
    }

    @Test
    fun updateNowOffersAChooserWithoutADefaultBrowser() {
        addBrowser("org.example.first", default = false)
        addBrowser("org.example.second", default = false)
        // With two browsers and no default, a chooser wraps the first one and passes the rest as
        // initial intents.
        val chooser = offerAndUpdate()!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("org.example.first", chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.`package`)
        val others = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS, Intent::class.java)!!
        assertEquals(listOf("org.example.second"), others.map { (it as Intent).`package` })
    }

    @Test
    fun updateNowWithoutABrowserSaysSo() {
        // With no browser registered nothing is started, so null comes back, and the toast
        // explains it.
        assertNull(offerAndUpdate())
        assertEquals(
            RuntimeEnvironment.getApplication().getString(R.string.no_link_application),
            ShadowToast.getTextOfLatestToast(),
        )
    }

    @Test
    fun parseAcceptsOnlyAWellFormedReleaseOnTheUpdateServer() {
        // Parse takes a valid release. A missing versionName throws JSONException from org.json; a
        // fractional code, a blank name, code 0, another host, or the URL of code 8 in release 7
        // throw IllegalArgumentException.
        assertEquals(7L, UpdateRelease.parse(release().toString()).versionCode)
        assertThrows(JSONException::class.java) { UpdateRelease.parse(release().apply { remove("versionName") }.toString()) }
        assertThrows(IllegalArgumentException::class.java) { UpdateRelease.parse(release().put("versionCode", 7.5).toString()) }
        assertThrows(IllegalArgumentException::class.java) { UpdateRelease.parse(release().put("versionName", " ").toString()) }
        assertThrows(IllegalArgumentException::class.java) { UpdateRelease.parse(release(code = 0).toString()) }
        assertThrows(IllegalArgumentException::class.java) {
            UpdateRelease.parse(release(url = "https://other.example/mobile/android/gestion-bratator-7.apk").toString())
        }
        assertThrows(IllegalArgumentException::class.java) { UpdateRelease.parse(release(url = apk(8)).toString()) }

        // An explicit :443 passes; http, a leading zero in the code, a query, or user info in the
        // authority are refused.
        assertTrue(UpdateRelease.validApkUrl("https://updates.example:443/mobile/android/gestion-bratator-7.apk", 7))
        assertFalse(UpdateRelease.validApkUrl("http://updates.example/mobile/android/gestion-bratator-7.apk", 7))
        assertFalse(UpdateRelease.validApkUrl("https://updates.example/mobile/android/gestion-bratator-07.apk", 7))
        assertFalse(UpdateRelease.validApkUrl(apk(7) + "?v=1", 7))
        assertFalse(UpdateRelease.validApkUrl("https://user@updates.example/mobile/android/gestion-bratator-7.apk", 7))
    }

    @Test
    fun isNewerForNeedsTheSameAppAHigherCodeAndASupportedSdk() {
        val release = UpdateRelease.parse(release().toString())
        // Offered only for the same applicationId, an installed code below 7 and a device SDK of
        // at least 29: code 7 or SDK 28 both fail.
        assertTrue(release.isNewerFor("ch.bratator.mobile", 6, 29))
        assertFalse(release.isNewerFor("ch.bratator.other", 6, 29))
        assertFalse(release.isNewerFor("ch.bratator.mobile", 7, 29))
        assertFalse(release.isNewerFor("ch.bratator.mobile", 6, 28))
    }

    @Test
    fun gateSpacesChecksAndOffersEachVersionOnce() {
        // begin refuses while a check is running; after end, the next begin needs 30 000 ms from
        // the last start: 100 000 + 30 000 = 130 000 passes and 129 999 does not.
        val gate = UpdateGate()
        assertTrue(gate.begin(100_000))
        assertFalse(gate.begin(200_000))
        gate.end()
        assertFalse(gate.begin(129_999))
        assertTrue(gate.begin(130_000))

        val release = UpdateRelease.parse(release().toString())
        // A deferral of code 7 until 2 000 blocks at 1 000 and lifts at 2 000 inclusive, while a
        // deferral of another code does not block. After consume(7), version 7 is refused with no
        // deferral at all.
        assertFalse(gate.canOffer(release, deferredCode = 7, deferredUntil = 2_000, now = 1_000))
        assertTrue(gate.canOffer(release, deferredCode = 7, deferredUntil = 2_000, now = 2_000))
        assertTrue(gate.canOffer(release, deferredCode = 6, deferredUntil = 2_000, now = 1_000))
        gate.consume(7)
        assertFalse(gate.canOffer(release, deferredCode = 0, deferredUntil = 0, now = 1_000))
    }

    @Test
    fun foregroundAsksForOneCheckAndAConfigurationChangeIsNoTripToTheBackground() {
        // The first start asks for exactly one check. A stop for a configuration change returns
        // false and does not re-arm it; a real stop returns true, and onBackground then lets the
        // next start ask again.
        val foreground = UpdateForeground()
        foreground.onStart()
        assertTrue(foreground.takeCheck())
        assertFalse(foreground.takeCheck())
        assertFalse(foreground.onStop(changingConfigurations = true))
        foreground.onStart()
        assertFalse(foreground.takeCheck())
        assertTrue(foreground.onStop(changingConfigurations = false))
        foreground.onBackground()
        foreground.onStart()
        assertTrue(foreground.takeCheck())
    }

    private fun addBrowser(packageName: String, default: Boolean) {
        // isDefault marks which of the registered browsers counts as the user's default.
        val browser = ResolveInfo().apply {
            activityInfo = ActivityInfo().apply {
                this.packageName = packageName
                name = "$packageName.Main"
            }
            isDefault = default
        }
        shadowOf(RuntimeEnvironment.getApplication().packageManager).addResolveInfoForIntentNoDefaults(browserQuery, browser)
    }

    // Launches the app, waits for the offer, taps "Update now" and returns what was started.
    private fun offerAndUpdate(): Intent? {
        val activity = launch().get()
        tap(awaitDialog(), AlertDialog.BUTTON_POSITIVE)
        // Null when tapping started nothing.
        return shadowOf(activity).nextStartedActivity
    }

    private fun tap(dialog: AlertDialog, button: Int) {
        dialog.getButton(button).performClick()
        // Idling runs the work the click posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle()
    }

    // The check runs on a background thread and shows its result through the main looper.
    private fun awaitDialog(): AlertDialog {
        // Polls for up to 15 s, idling the main looper so the background result can post the
        // dialog. On timeout it lists the server's output lines, showing whether a fetch reached
        // the server at all.
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(15)
        while (System.nanoTime() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("No update was offered; the server saw ${requests.toList()}")
    }
}
