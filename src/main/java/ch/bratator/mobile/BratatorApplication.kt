package ch.bratator.mobile

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Creates the update check and joins it to the activities' lifecycle. Started and stopped are the
 * callbacks: an activity that opens another stops only after the new one has started, and that
 * late detach is the one UpdateCoordinator ignores.
 */
class BratatorApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        val foreground = UpdateForeground()
        val updates = UpdateCoordinator(this)
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) {
                foreground.onStart()
                updates.attach(activity)
                if (foreground.takeCheck()) updates.check()
            }

            override fun onActivityStopped(activity: Activity) {
                updates.detach(activity)
                if (foreground.onStop(activity.isChangingConfigurations)) foreground.onBackground()
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
            override fun onActivityResumed(activity: Activity) = Unit
            override fun onActivityPaused(activity: Activity) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
            override fun onActivityDestroyed(activity: Activity) = Unit
        })
    }
}
