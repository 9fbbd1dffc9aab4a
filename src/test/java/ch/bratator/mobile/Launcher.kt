package ch.bratator.mobile

import android.os.Looper
import android.view.View
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/**
 * The start: runs the app in Robolectric, its host here, as the launcher starts it through the
 * manifest, and prints what the screen shows. The README's start command runs it.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun start() {
        val activity = launch().get()
        // The update check answers on a background thread; its offer, if any, shows within a few seconds.
        repeat(50) {
            shadowOf(Looper.getMainLooper()).idle()
            if (ShadowAlertDialog.getLatestAlertDialog() == null) Thread.sleep(100)
        }
        fun shown(id: Int) = if (activity.findViewById<View>(id).visibility == View.VISIBLE) "shown" else "hidden"
        println("WebView loaded: ${shadowOf(activity.webView).lastLoadedUrl}")
        println("Progress bar: ${shown(R.id.loading_progress)}")
        println("Connection error panel: ${shown(R.id.connection_error)}")
        println("Local network explanation: ${shown(R.id.permission_explanation)}")
        ShadowAlertDialog.getLatestAlertDialog()?.let { println("Dialog: ${shadowOf(it).title}") }
    }
}
