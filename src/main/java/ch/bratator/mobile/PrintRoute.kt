package ch.bratator.mobile

import android.net.Uri
import org.json.JSONObject

/**
 * The site's printing URLs. A print document is a page of the site's origin under /print/; the
 * print signal is the site origin's /print-signal, where the print button navigates and which
 * never loads.
 */
internal object PrintRoute {
    private const val DOCUMENT_PREFIX = "/print/"
    private const val SIGNAL_PATH = "/print-signal"

    fun isPrintDocument(origin: WebOrigin, uri: Uri): Boolean {
        val path = uri.path.orEmpty()
        return origin.matches(uri) && path.startsWith(DOCUMENT_PREFIX) && path.length > DOCUMENT_PREFIX.length
    }

    fun isPrintSignal(origin: WebOrigin, uri: Uri): Boolean = origin.matches(uri) && uri.path == SIGNAL_PATH

    // Adds the print button once per document; tapping it navigates to the signal of the page's origin.
    fun installButtonScript(url: String): String {
        val page = Uri.parse(url)
        val signal = JSONObject.quote("${page.scheme}://${page.encodedAuthority}$SIGNAL_PATH")
        return """
            (function () {
              if (document.getElementById('bratator-print')) return;
              var button = document.createElement('button');
              button.id = 'bratator-print';
              button.type = 'button';
              button.textContent = 'Imprimer';
              button.style.cssText = 'position:fixed;right:16px;bottom:16px;z-index:2147483647';
              button.addEventListener('click', function () { location.href = $signal; });
              document.body.appendChild(button);
            })();
        """.trimIndent()
    }
}
