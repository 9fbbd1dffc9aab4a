/*
 * Tests the print path: the print button script injected into a settled print document, the tapped
 * signal navigation that ends in a print job, PrintRoute's URL matching and the toasts for a
 * missing service, a running job and a failed start. PrintService replaces PrintManager's print
 * and getPrintJobInfo; it records each job name and keeps the state of every job it hands out in
 * one shared PrintJobInfo. PrintService's state lives in its companion and PrintCoordinator is a
 * single object that keeps its last job, so each test resets the recorder, opens a fresh activity
 * on the document and destroys that activity afterwards.
 */
package ch.bratator.mobile

import android.net.Uri
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintJob
import android.print.PrintJobId
import android.print.PrintJobInfo
import android.print.PrintManager
import android.webkit.WebView
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@RunWith(RobolectricTestRunner::class)
class PrintTest {
    /**
     * A print document is under /print/ with something after the prefix; the signal is the same
     * origin's /print-signal.
     */
    private val document = "https://portal.example/print/invoice-12"
    private val signal = "https://portal.example/print-signal"
    private val origin = WebOrigin(Uri.parse("https://portal.example/"))
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var web: WebView

    @Before
    fun openDocument() {
        // printed and failure live in the companion and outlive a single test, so they are cleared
        // first.
        PrintService.reset()
        controller = launch()
        web = controller.get().webView
        web.loadUrl(document)
        shadowOf(web).webViewClient.onPageStarted(web, document, null)
        shadowOf(web).webViewClient.onPageFinished(web, document)
    }

    @After
    fun closeActivity() {
        controller.destroy()
    }

    @Test
    @Config(shadows = [PrintService::class])
    fun aTappedSignalOnTheSettledDocumentPrintsIt() {
        val client = shadowOf(web).webViewClient
        // The last script evaluated is exactly the one built for the document URL.
        assertEquals(PrintRoute.installButtonScript(document), shadowOf(web).lastEvaluatedJavascript)

        // A signal the user did not tap is still stopped (true) but prints nothing; a tapped one
        // prints one job under the job name.
        assertTrue(client.shouldOverrideUrlLoading(web, request(signal, gesture = false)))
        assertEquals(emptyList<String>(), PrintService.printed)
        assertTrue(client.shouldOverrideUrlLoading(web, request(signal)))
        assertEquals(listOf(controller.get().getString(R.string.print_job_name)), PrintService.printed)

        // finish() marks the shared info completed, so no job is running. After a main-frame error
        // on the document, a tapped signal prints nothing new (the count stays 1) and the
        // WebView's last load is still the document.
        PrintService.finish()
        client.onReceivedError(web, request(document), connectionFailure)
        assertTrue(client.shouldOverrideUrlLoading(web, request(signal)))
        assertEquals(1, PrintService.printed.size)
        assertEquals(document, shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun printRouteKnowsDocumentsAndTheSignalOfTheSiteOnly() {
        assertTrue(PrintRoute.isPrintDocument(origin, Uri.parse(document)))
        assertFalse(PrintRoute.isPrintDocument(origin, Uri.parse("https://other.example/print/invoice-12")))
        assertFalse(PrintRoute.isPrintDocument(origin, Uri.parse("https://portal.example/prints/invoice-12")))
        // The bare /print/ prefix fails the length check, and /prints/ fails the prefix check.
        assertFalse(PrintRoute.isPrintDocument(origin, Uri.parse("https://portal.example/print/")))
        assertFalse(PrintRoute.isPrintDocument(origin, Uri.parse(signal)))
        assertTrue(PrintRoute.isPrintSignal(origin, Uri.parse(signal)))
        assertFalse(PrintRoute.isPrintSignal(origin, Uri.parse("https://other.example/print-signal")))
        assertFalse(PrintRoute.isPrintSignal(origin, Uri.parse(document)))
        // The query and fragment of the page are dropped: the script carries the JSON-quoted
        // signal built from scheme and authority only.
        assertTrue(PrintRoute.installButtonScript("$document?copy=2#top").contains(JSONObject.quote(signal)))
    }

    @Test
    fun withoutAPrintServiceTheUserIsTold() {
        // Without the PrintService shadow in this test's config, no job comes back from the
        // system, so start ends in the print_unavailable toast.
        PrintCoordinator.start(controller.get(), web, origin)
        assertEquals(controller.get().getString(R.string.print_unavailable), ShadowToast.getTextOfLatestToast())
    }

    @Test
    @Config(shadows = [PrintService::class])
    fun aRunningJobIsNotStartedTwiceAndAFailedStartIsReported() {
        val activity = controller.get()
        // The first job stays QUEUED, so the second start is refused with print_in_progress and
        // the count stays 1.
        PrintCoordinator.start(activity, web, origin)
        PrintCoordinator.start(activity, web, origin)
        assertEquals(1, PrintService.printed.size)
        assertEquals(activity.getString(R.string.print_in_progress), ShadowToast.getTextOfLatestToast())

        // Once the job is completed a new start is allowed; the IllegalStateException thrown by
        // print is caught and reported as print_failed.
        PrintService.finish()
        PrintService.failure = IllegalStateException("Can print only from an activity")
        PrintCoordinator.start(activity, web, origin)
        assertEquals(activity.getString(R.string.print_failed), ShadowToast.getTextOfLatestToast())
    }

    /** Stands in for the device's print service: records each print and hands back a queued job. */
    @Implements(PrintManager::class)
    class PrintService {
        /**
         * The shadowed PrintManager, handed to each PrintJob so that the job reads its state back
         * through getPrintJobInfo below.
         */
        @RealObject
        private lateinit var manager: PrintManager

        companion object {
            val printed = mutableListOf<String>()
            var failure: RuntimeException? = null
            /**
             * Every job shares this one state: print hands out a copy and getPrintJobInfo returns
             * a fresh copy each time, so a job's state read through the manager follows setState
             * from print and finish.
             */
            private val info = PrintJobInfo()

            fun reset() {
                printed.clear()
                failure = null
            }

            /**
             * Completes every job handed out so far, as they all share one state.
             */
            fun finish() = info.setState(PrintJobInfo.STATE_COMPLETED)
        }

        @Implementation
        fun print(name: String, adapter: PrintDocumentAdapter?, attributes: PrintAttributes?): PrintJob {
            // A set failure is thrown before anything is recorded, so a failed start leaves
            // printed unchanged.
            failure?.let { throw it }
            printed += name
            info.setState(PrintJobInfo.STATE_QUEUED)
            // PrintJob has no public constructor, so it is built by reflection from a copy of the
            // shared info and the real manager.
            return ReflectionHelpers.callConstructor(
                PrintJob::class.java,
                ClassParameter(PrintJobInfo::class.java, PrintJobInfo(info)),
                ClassParameter(PrintManager::class.java, manager),
            )
        }

        @Implementation
        fun getPrintJobInfo(id: PrintJobId?): PrintJobInfo = PrintJobInfo(info)
    }
}
