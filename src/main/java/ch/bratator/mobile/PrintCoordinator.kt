package ch.bratator.mobile

import android.app.Activity
import android.net.Uri
import android.print.PrintJob
import android.print.PrintManager
import android.webkit.WebView
import android.widget.Toast

/**
 * Prints the WebView's current page through Android's PrintManager. Holds the last print job, with
 * the activity and WebView that started it, until a new page starts there or the activity is
 * destroyed.
 */
internal object PrintCoordinator {
    private var job: PrintJob? = null
    private var activity: Activity? = null
    private var view: WebView? = null

    fun start(activity: Activity, view: WebView, origin: WebOrigin) {
        // Only a page of the site's origin is printed.
        val url = view.url ?: return
        if (!origin.matches(Uri.parse(url))) return
        val running = job?.let { !it.isCompleted && !it.isFailed && !it.isCancelled } == true
        if (running) return toast(activity, R.string.print_in_progress)
        val name = activity.getString(R.string.print_job_name)
        val started = try {
            activity.getSystemService(PrintManager::class.java)
                ?.print(name, view.createPrintDocumentAdapter(name), null)
        } catch (e: IllegalStateException) {
            return toast(activity, R.string.print_failed)
        } catch (e: IllegalArgumentException) {
            return toast(activity, R.string.print_failed)
        }
        // PrintManager gives no job when the device has no print service.
        if (started == null) return toast(activity, R.string.print_unavailable)
        job = started
        this.activity = activity
        this.view = view
    }

    fun onPageStarted(view: WebView) {
        if (this.view === view) release()
    }

    fun onActivityDestroyed(activity: Activity) {
        if (this.activity === activity) release()
    }

    private fun release() {
        job = null
        activity = null
        view = null
    }

    private fun toast(activity: Activity, message: Int) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
    }
}
