/*
 * Holds the configured site URL and checks whether another URI shares its origin. Scheme and host
 * are compared ignoring case, and ports are compared after applying defaults.
 */
package ch.bratator.mobile

import android.net.Uri

internal class WebOrigin(private val uri: Uri) {
    init {
        require(uri.host.isNullOrBlank().not()) {
            "The configured site URL must have an HTTP or HTTPS origin."
        }
        require(uri.scheme.equals("http", true) || uri.scheme.equals("https", true)) {
            "The configured site URL must have an HTTP or HTTPS origin."
        }
    }

    fun matches(other: Uri): Boolean = other.isHierarchical &&
        uri.scheme.equals(other.scheme, ignoreCase = true) &&
        uri.host.equals(other.host, ignoreCase = true) &&
        effectivePort(uri) == effectivePort(other)

    private fun effectivePort(url: Uri): Int = when {
        url.port != -1 -> url.port
        url.scheme.equals("https", true) -> 443
        else -> 80
    }
}
