package ch.bratator.mobile

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Reads the update server's latest.json. A failed connection or any status but 200 throws
 * IOException; what UpdateRelease.parse throws passes through.
 */
internal class UpdateClient {
    fun fetch(): UpdateRelease {
        val connection = URL(UpdateRelease.LATEST_URL).openConnection() as HttpURLConnection
        try {
            val status = connection.responseCode
            if (status != HttpURLConnection.HTTP_OK) throw IOException("Update server answered HTTP $status.")
            return UpdateRelease.parse(connection.inputStream.bufferedReader().use { it.readText() })
        } finally {
            connection.disconnect()
        }
    }
}
