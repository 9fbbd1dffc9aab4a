/*
 * Keeps in-memory state that spaces update checks and remembers the highest consumed version, so
 * that a release is not offered again in this process.
 */
package ch.bratator.mobile

internal class UpdateGate {
    private var lastCheck: Long? = null
    private var inFlight = false
    private var offeredCode = 0L

    // Allows at most one running check, and none within 30 seconds of the last one.
    fun begin(elapsed: Long): Boolean {
        // For example, with the last check at 10,000, a check at 39,999 is refused and one at
        // 40,000 is allowed.
        if (inFlight || lastCheck?.let { elapsed - it < 30_000L } == true) return false
        lastCheck = elapsed
        inFlight = true
        return true
    }

    fun end() {
        inFlight = false
    }

    fun canOffer(
        release: UpdateRelease,
        deferredCode: Long,
        deferredUntil: Long,
        now: Long,
    ): Boolean =
        release.versionCode > offeredCode &&
            (release.versionCode != deferredCode || now >= deferredUntil)

    fun consume(code: Long) {
        offeredCode = maxOf(offeredCode, code)
    }
}
