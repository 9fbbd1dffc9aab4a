/*
 * Describes one release from update metadata, parses it from JSON within fixed bounds, and
 * validates its download URL. parse throws JSONException for bad JSON or missing keys. It throws
 * IllegalArgumentException for wrong types, out-of-range numbers, blank or overlong text, or a URL
 * that fails validApkUrl. isNewerFor then decides whether the release applies to the running
 * package, version and SDK.
 */
package ch.bratator.mobile

import java.net.URI
import java.net.URISyntaxException
import org.json.JSONException
import org.json.JSONObject

data class UpdateRelease(
    val applicationId: String,
    val versionCode: Long,
    val versionName: String,
    val minSdk: Int,
    val apkUrl: String,
    val releaseNotes: String,
) {
    /**
     * All three must hold: same package, a strictly higher version code, and an SDK at or above
     * minSdk.
     */
    fun isNewerFor(applicationId: String, installed: Long, sdk: Int): Boolean =
        this.applicationId == applicationId && versionCode > installed && minSdk <= sdk

    companion object {
        const val LATEST_URL = "https://updates.example/mobile/android/latest.json"
        private val apkPath =
            Regex("""/mobile/android/gestion-bratator-([1-9][0-9]*)\.apk""")

        // Accepts only the expected HTTPS download path whose number matches the version code.
        fun validApkUrl(url: String, code: Long): Boolean {
            val uri = try { URI(url) } catch (e: URISyntaxException) { return false }
            if (
                uri.scheme != "https" ||
                uri.host != "updates.example" ||
                (uri.port != -1 && uri.port != 443) ||
                uri.rawUserInfo != null ||
                uri.rawQuery != null ||
                uri.rawFragment != null
            ) return false
            // The regex allows no leading zeros, so the captured text matches code.toString()
            // exactly. For example, "gestion-bratator-42.apk" is accepted only for code 42.
            return apkPath.matchEntire(uri.rawPath.orEmpty())?.groupValues?.get(1) == code.toString()
        }

        @Throws(JSONException::class)
        fun parse(json: String): UpdateRelease {
            val value = JSONObject(json)
            val code = value.integer("versionCode")
            val sdk = value.integer("minSdk")
            // A versionCode of 0 is refused, and so is a minSdk above Int.MAX_VALUE, so the toInt
            // below cannot wrap.
            require(code in 1L..2_100_000_000L && sdk in 1L..Int.MAX_VALUE)
            val url = value.text("apkUrl", 512)
            require(validApkUrl(url, code))
            return UpdateRelease(
                applicationId = value.text("applicationId", 200),
                versionCode = code,
                versionName = value.text("versionName", 80),
                minSdk = sdk.toInt(),
                apkUrl = url,
                releaseNotes = value.text("releaseNotes", 2_000),
            )
        }

        /**
         * Only a real JSON string passes. A number such as 42 is rejected, not converted.
         */
        private fun JSONObject.text(key: String, max: Int): String =
            (get(key) as? String)?.takeIf { it.isNotBlank() && it.length <= max }
                ?: throw IllegalArgumentException("Failed requirement.")

        /**
         * Whole numbers come back as Int or Long. A value such as 3.5 or the string "42" is
         * rejected.
         */
        private fun JSONObject.integer(key: String): Long = when (val value = get(key)) {
            is Int -> value.toLong()
            is Long -> value
            else -> throw IllegalArgumentException("Failed requirement.")
        }
    }
}
