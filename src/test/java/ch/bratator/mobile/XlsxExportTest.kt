/*
 * Tests that an Android app takes a file from its exports web page over a web message channel and
 * saves it to Downloads, under Robolectric. Each test opens the exports page and then has connect
 * play the page's side: it takes the token from the script the app evaluated and sends hello on
 * the port the app created. It then exchanges JSON begin, chunk, end and cancel messages with the
 * app and checks its replies. The Downloads provider stands in for the media store, so tests can
 * check the saved name, bytes and pending flag.
 */
package ch.bratator.mobile

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.util.Base64
import android.webkit.WebMessage
import android.webkit.WebView
import java.io.File
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboWebMessagePort

@RunWith(RobolectricTestRunner::class)
class XlsxExportTest {
    private val exports = "https://portal.example/exports"
    /**
     * A four-byte ZIP header and then 100,000 bytes counting up and wrapping every 256, so 100,004
     * bytes in all; in 49,152-byte chunks that is 49,152, 49,152 and 1,700.
     */
    private val file = byteArrayOf(0x50, 0x4B, 0x03, 0x04) + ByteArray(100_000) { it.toByte() }
    private lateinit var downloads: Downloads
    private lateinit var web: WebView

    @Before
    fun openExports() {
        // Registered under the media store authority, so the app's inserts, opens and updates
        // reach this fake.
        downloads = Robolectric.setupContentProvider(Downloads::class.java, MediaStore.AUTHORITY)
        web = launch().get().webView
        web.loadUrl(exports)
        // Robolectric's WebView loads nothing, so the client's start and finish callbacks are run
        // by hand; connect then reads whatever script they led the app to evaluate.
        shadowOf(web).webViewClient.onPageStarted(web, exports, null)
        shadowOf(web).webViewClient.onPageFinished(web, exports)
    }

    @Test
    fun aFileSentInChunksIsSavedToDownloads() {
        val page = connect()
        page.send("type" to "begin", "id" to 1, "size" to file.size, "name" to "Sales/Q1.xlsx")
        // Each ack carries the next offset the app expects: 0 after begin, then 49,152, 98,304 and
        // 100,004.
        assertEquals(0, page.last().getInt("offset"))
        var offset = 0
        while (offset < file.size) {
            val length = minOf(49152, file.size - offset)
            page.send("type" to "chunk", "id" to 1, "offset" to offset, "data" to encode(offset, length))
            offset += length
            assertEquals(offset, page.last().getInt("offset"))
        }
        page.send("type" to "end", "id" to 1)
        val result = page.awaitResult()
        assertEquals("saved", result.getString("status"))
        // The slash in the offered name comes back as an underscore.
        assertEquals("Sales_Q1.xlsx", downloads.names.single())
        assertArrayEquals(file, downloads.files.single().readBytes())
        // The single entry's final IS_PENDING is 0, whatever insert set.
        assertEquals(listOf(0), downloads.pending)
    }

    @Test
    fun aHelloWithAnotherTokenGetsNoAnswer() {
        val page = connect(token = "not-the-token")
        page.send("type" to "begin", "id" to 1, "size" to file.size, "name" to "a.xlsx")
        // Even the begin gets no reply, since the channel never became ready.
        assertEquals(emptyList<String>(), page.port.receivedMessages)
    }

    @Test
    fun chunksMustComeInOrderWithTheExpectedLength() {
        val page = connect()
        page.send("type" to "begin", "id" to 1, "size" to file.size, "name" to "a.xlsx")
        // Offset 4 when 0 is expected.
        page.send("type" to "chunk", "id" to 1, "offset" to 4, "data" to encode(0, 49152))
        assertEquals("protocol", page.last().getString("code"))

        page.send("type" to "begin", "id" to 2, "size" to file.size, "name" to "a.xlsx")
        // Three bytes where the first chunk should be 49,152 long.
        page.send("type" to "chunk", "id" to 2, "offset" to 0, "data" to encode(0, 3))
        assertEquals("protocol", page.last().getString("code"))

        // A zero size is refused at begin, before any chunk.
        page.send("type" to "begin", "id" to 3, "size" to 0, "name" to "a.xlsx")
        assertEquals("invalid-file", page.last().getString("code"))
    }

    @Test
    fun aFileWithoutAZipHeaderIsRefused() {
        val page = connect()
        // Sizes and offsets fit, so only the missing header can cause the refusal, and no
        // Downloads entry is made.
        page.send("type" to "begin", "id" to 1, "size" to 3, "name" to "a.xlsx")
        page.send("type" to "chunk", "id" to 1, "offset" to 0, "data" to Base64.encodeToString(byteArrayOf(1, 2, 3), Base64.NO_WRAP))
        page.send("type" to "end", "id" to 1)
        assertEquals("invalid-file", page.last().getString("code"))
        assertEquals(emptyList<String>(), downloads.names)
    }

    @Test
    fun oneFileAtATimeAndACancelEndsIt() {
        val page = connect()
        page.send("type" to "begin", "id" to 1, "size" to file.size, "name" to "a.xlsx")
        page.send("type" to "begin", "id" to 2, "size" to file.size, "name" to "b.xlsx")
        // A second begin while id 1 is open is refused; the cancel frees the channel for id 3.
        assertEquals("busy", page.last().getString("code"))
        page.send("type" to "cancel", "id" to 1)
        assertEquals("cancelled", page.last().getString("status"))
        page.send("type" to "begin", "id" to 3, "size" to file.size, "name" to "c.xlsx")
        assertEquals("ack", page.last().getString("type"))
    }

    @Test
    fun leavingTheExportsPageClosesTheChannel() {
        val page = connect()
        // Another URL in the history counts as leaving, even without a page load.
        shadowOf(web).webViewClient.doUpdateVisitedHistory(web, "https://portal.example/orders", false)
        assertEquals("closed", page.last().getString("type"))
        assertTrue(page.port.connectedPort.isClosed)
    }

    // Plays the page: runs the offered script's callback, then says hello on the port that the app made.
    private fun connect(token: String? = null): Page {
        val script = shadowOf(web).lastEvaluatedJavascript
        // The token is the hex-and-hyphen argument of the call that ends the script.
        val offered = Regex("""\("([0-9a-f-]+)"\)$""").find(script)!!.groupValues[1]
        // Answering true as the script's result is what makes the app go on to hand over its port.
        shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue("true")
        // Index 1 of the newest created pair is the port handed to the page.
        val page = Page(shadowOf(web).createdPorts.last()[1])
        page.send("type" to "hello", "token" to (token ?: offered))
        // Only the offered token is expected to get ready back.
        if (token == null) assertEquals("ready", page.last().getString("type"))
        return page
    }

    private fun encode(offset: Int, length: Int) =
        Base64.encodeToString(file.copyOfRange(offset, offset + length), Base64.NO_WRAP)

    private class Page(val port: RoboWebMessagePort) {
        // As JSON.stringify writes it: org.json's escaped slashes would make a full chunk too long.
        fun send(vararg fields: Pair<String, Any>) {
            port.postMessage(WebMessage(JSONObject(mapOf(*fields)).toString().replace("\\/", "/")))
        }

        // Throws if nothing has been received yet.
        fun last() = JSONObject(port.receivedMessages.last())

        // The file is written on the channel's own thread; its result comes back through the main looper.
        fun awaitResult(): JSONObject {
            // Polls for up to ten seconds, letting the main looper run posted replies each time.
            val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10)
            while (System.nanoTime() < deadline) {
                shadowOf(Looper.getMainLooper()).idle()
                if (last().getString("type") == "result") return last()
                Thread.sleep(10)
            }
            throw AssertionError("No result; the page got ${port.receivedMessages}")
        }
    }

    /** Stands in for the device's media store: Downloads entries are files of a temporary folder. */
    class Downloads : ContentProvider() {
        /**
         * The three lists are parallel; entry n sits at index n - 1.
         */
        val names = mutableListOf<String>()
        val files = mutableListOf<File>()
        val pending = mutableListOf<Int>()
        /**
         * A unique temp file is deleted and remade as a folder to get a fresh directory.
         */
        private val folder by lazy { File.createTempFile("downloads", "").apply { delete(); mkdirs() } }

        override fun onCreate() = true

        override fun insert(uri: Uri, values: ContentValues?): Uri {
            names += values!!.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)
            files += File(folder, names.last())
            pending += values.getAsInteger(MediaStore.MediaColumns.IS_PENDING)
            // The returned URI ends in the 1-based entry number that the other methods look up.
            return Uri.withAppendedPath(uri, files.size.toString())
        }

        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(files[uri.lastPathSegment!!.toInt() - 1], ParcelFileDescriptor.parseMode(mode))

        override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
            // Only IS_PENDING is recorded.
            pending[uri.lastPathSegment!!.toInt() - 1] = values!!.getAsInteger(MediaStore.MediaColumns.IS_PENDING)
            return 1
        }

        override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int =
            if (files[uri.lastPathSegment!!.toInt() - 1].delete()) 1 else 0

        /**
         * Nothing here queries, so empty answers suffice.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? = null
        override fun getType(uri: Uri): String? = null
    }
}
