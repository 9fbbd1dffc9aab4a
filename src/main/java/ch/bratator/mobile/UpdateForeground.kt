/*
 * Counts started activities so that entering the foreground requests one update check, and reports
 * when the last activity stops for reasons other than a configuration change.
 */
package ch.bratator.mobile

internal class UpdateForeground {
    private var started = 0
    private var foreground = false
    private var needsCheck = false

    fun onStart() {
        started += 1
        if (!foreground) {
            foreground = true
            needsCheck = true
        }
    }

    fun onStop(changingConfigurations: Boolean): Boolean {
        started -= 1
        return started == 0 && !changingConfigurations
    }

    fun onBackground() {
        foreground = false
    }

    fun takeCheck(): Boolean = needsCheck.also { needsCheck = false }
}
