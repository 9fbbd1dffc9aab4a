/*
 * Runs a one-file spreadsheet export from a page in a WebView into the shared Downloads
 * collection. An offer injects a script with a fresh token and opens a message channel. The page
 * must say hello with that token before it may begin a transfer, send Base64 chunks that are
 * acknowledged one at a time, and end it. The finished bytes are written on a background executor
 * and the outcome is posted back on the main looper. Every callback first checks that its session
 * still matches the current document and generation, so stale callbacks drop out after a
 * navigation, invalidation or destroy.
 */
package ch.bratator.mobile

import android.content.ContentResolver
import android.content.ContentValues
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.util.Base64
import android.util.Log
import android.webkit.WebMessage
import android.webkit.WebMessagePort
import android.webkit.WebView
import java.io.IOException
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONException
import org.json.JSONObject

/**
 * All mutable state here is read and written on the main looper; the only values touched by the io
 * thread are a transfer's bytes, its deadline and its stopped flag.
 */
class XlsxExportChannel(private val view: WebView) {
    private val handler = Handler(Looper.getMainLooper())
    private val resolver = view.context.applicationContext.contentResolver
    /**
     * A single worker keeps writes sequential; it is shut down by destroy, or by finishWrite once
     * the last write finishes after destroy.
     */
    private val io = Executors.newSingleThreadExecutor()
    /**
     * The script is read from assets on the first offer and reused for every later one.
     */
    private val script by lazy {
        view.context.assets.open("xlsx-export.js").bufferedReader().use { it.readText() }
    }
    /**
     * Bumped by onDocumentStarted, so any offer or session from an earlier page load no longer
     * counts as current.
     */
    private var documentId = 0L
    private var generation = 0L
    /**
     * Non-null while an injected script is still running, which blocks a second concurrent offer.
     */
    private var pendingGeneration: Long? = null
    private var session: Session? = null
    /**
     * Shared across sessions: while one write runs, any session's begin is answered with busy.
     */
    private var writing: Transfer? = null
    private var destroyed = false

    /**
     * Call this on each new page load; it both moves to a new document and closes any open
     * session.
     */
    fun onDocumentStarted() {
        documentId += 1
        invalidate()
    }

    /**
     * Only the exports page may get a channel, and only when no session or offer is already
     * active.
     */
    fun offer(url: String) {
        if (destroyed || !accepts(url) || !accepts(view.url) || session != null || pendingGeneration != null) return
        val offeredDocument = documentId
        val offeredGeneration = generation
        pendingGeneration = offeredGeneration
        val token = UUID.randomUUID().toString()
        // The callback compares against the saved document and generation because the page may
        // navigate or invalidate before the script returns.
        view.evaluateJavascript("$script(${JSONObject.quote(token)})") { result ->
            if (pendingGeneration == offeredGeneration) pendingGeneration = null
            // evaluateJavascript hands back the script's value serialized as JSON, so only a
            // literal true proceeds.
            if (!isCurrent(offeredGeneration, offeredDocument) || result != "true" || !accepts(view.url)) return@evaluateJavascript
            val ports = view.createWebMessageChannel()
            if (!isCurrent(offeredGeneration, offeredDocument) || !accepts(view.url)) return@evaluateJavascript ports.forEach { it.close() }
            val port = ports[0]
            val channel = Session(port, token, offeredDocument, offeredGeneration)
            session = channel
            port.setWebMessageCallback(object : WebMessagePort.WebMessageCallback() {
                override fun onMessage(port: WebMessagePort, message: WebMessage) {
                    receive(channel, message.data)
                }
            }, handler)
            // Until the page says hello, this timer finds no transfer when it fires and tears the
            // session down after IDLE_MS.
            arm(channel)
            try {
                if (!isCurrent(channel) || !accepts(view.url)) {
                    ports.forEach { it.close() }
                    if (session == channel) session = null
                    return@evaluateJavascript
                }
                // The page receives the other end of the channel together with its token.
                view.postWebMessage(WebMessage(token, arrayOf(ports[1])), ORIGIN)
            } catch (_: IllegalStateException) {
                // The local end stays with the session and is closed by invalidate.
                ports[1].close()
                invalidate(channel)
            }
        }
    }

    /**
     * Dispatches one page message; protocol faults stop the active transfer but leave the session
     * open.
     */
    private fun receive(owner: Session, raw: String?) {
        if (!isCurrent(owner)) return
        if (!accepts(view.url)) return invalidate(owner)
        // An empty or oversized message is only an error when a transfer is running; otherwise it
        // is dropped.
        if (raw == null || raw.length > MAX_MESSAGE) return owner.transfer?.let { stop(owner, it, "protocol") } ?: Unit
        val message = try {
            JSONObject(raw)
        } catch (_: JSONException) {
            owner.transfer?.let { stop(owner, it, "protocol") }
            return
        }
        val type = message.optString("type")
        // Anything received before a hello carrying the right token is ignored, and a wrong token
        // does not close the session.
        if (!owner.ready) {
            if (type == "hello" && message.optString("token") == owner.token) {
                owner.ready = true
                disarm(owner)
                send(owner, JSONObject().put("type", "ready"))
            }
            return
        }
        // Messages without a positive integer id are dropped silently.
        val id = message.opt("id") as? Int ?: return
        if (id <= 0) return
        if (type == "begin") {
            // Ids must strictly increase, so a repeated or older begin is ignored with no reply.
            if (id <= owner.lastId) return
            owner.lastId = id
            if (owner.transfer != null || writing != null) return result(owner, id, "error", "busy")
            val size = message.opt("size") as? Int ?: 0
            val name = message.opt("name") as? String
            // For example, size 0 or anything above 24 MiB is refused before any buffer is
            // allocated.
            if (size !in 1..MAX_BYTES || name == null || name.length > MAX_NAME) {
                return result(owner, id, "error", "invalid-file")
            }
            // The whole file is preallocated, and the deadline starts counting from here.
            val transfer = Transfer(id, safeName(name), size)
            owner.transfer = transfer
            return acknowledge(owner, transfer)
        }
        // Chunk, end and cancel apply only to the transfer whose id is currently open.
        val transfer = owner.transfer?.takeIf { it.id == id } ?: return
        if (type == "cancel") return stop(owner, transfer, null)
        // Once the write has started, only cancel has any effect.
        if (transfer.stopped.get() || writing == transfer) return
        if (SystemClock.elapsedRealtime() >= transfer.deadline) return stop(owner, transfer, "timeout")
        when (type) {
            "chunk" -> {
                val encoded = message.opt("data") as? String
                // The final chunk may be short; a full 49152-byte chunk must be 65536 characters,
                // and a 1696-byte tail must be (1698 / 3) * 4 = 2264.
                val length = minOf(CHUNK_BYTES, transfer.bytes.size - transfer.offset)
                val offset = message.opt("offset")
                // Chunks must arrive in order and carry exactly the padded Base64 length of the expected bytes.
                if (offset != transfer.offset || length <= 0 || encoded == null || encoded.length != ((length + 2) / 3) * 4) {
                    return stop(owner, transfer, "protocol")
                }
                val chunk = try {
                    Base64.decode(encoded, Base64.NO_WRAP)
                } catch (_: IllegalArgumentException) {
                    null
                }
                // A decode that yields the wrong byte count is rejected even when the encoded
                // length matched.
                if (chunk == null || chunk.size != length) return stop(owner, transfer, "protocol")
                chunk.copyInto(transfer.bytes, transfer.offset)
                transfer.offset += chunk.size
                acknowledge(owner, transfer)
            }
            "end" -> {
                if (transfer.offset != transfer.bytes.size) return stop(owner, transfer, "incomplete")
                if (!hasZipHeader(transfer.bytes)) return stop(owner, transfer, "invalid-file")
                // Marking the write and re-arming lets the timer stop a write that runs past the
                // deadline or the idle period.
                writing = transfer
                arm(owner)
                io.execute {
                    val uri = writeDownload(transfer)
                    handler.post { finishWrite(owner, transfer, uri) }
                }
            }
            else -> stop(owner, transfer, "protocol")
        }
    }

    /**
     * Runs on the io thread and returns the published entry, or null whenever the file was not
     * written in full in time.
     */
    private fun writeDownload(transfer: Transfer): Uri? {
        // Holds the pending entry until it is published; anything still held is removed on the way out.
        var uri: Uri? = null
        return try {
            // A cancel or timeout set before the worker starts skips creating any entry.
            if (transfer.stopped.get()) return null
            val collection = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, transfer.name)
                put(MediaStore.MediaColumns.MIME_TYPE, MIME)
                put(MediaStore.MediaColumns.RELATIVE_PATH, "${Environment.DIRECTORY_DOWNLOADS}/")
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
            // The entry is created pending, so other apps do not see it until it is published.
            val target = resolver.insert(collection, values) ?: throw IOException()
            uri = target
            // Returning null from inside the loop still runs the finally block, which deletes the
            // partial entry.
            resolver.openOutputStream(target, "w")?.use { out ->
                var offset = 0
                while (offset < transfer.bytes.size) {
                    if (transfer.stopped.get()) {
                        return null
                    }
                    val next = minOf(CHUNK_BYTES, transfer.bytes.size - offset)
                    out.write(transfer.bytes, offset, next)
                    offset += next
                }
            } ?: throw IOException()
            // The stored size is read back and must equal the buffer length; a missing descriptor
            // also fails this check.
            val bytes = resolver.openFileDescriptor(target, "r")?.use { it.statSize }
            if (bytes != transfer.bytes.size.toLong()) throw IOException()
            // The deadline is checked again just before publishing, since the write itself can be
            // slow.
            val complete = !transfer.stopped.get() && SystemClock.elapsedRealtime() < transfer.deadline
            if (!complete) {
                null
            } else {
                val publish = ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }
                if (resolver.update(target, publish, null, null) != 1) throw IOException()
                // Clearing uri keeps the finally block from deleting the published file.
                uri = null
                target
            }
        } catch (_: IOException) {
            null
        } catch (_: SecurityException) {
            null
        } catch (_: IllegalArgumentException) {
            null
        } catch (_: IllegalStateException) {
            null
        } finally {
            uri?.let { deleteIncomplete(resolver, it) }
        }
    }

    /**
     * Back on the main looper; decides whether a published file may stay and reports the outcome
     * once.
     */
    private fun finishWrite(owner: Session, transfer: Transfer, uri: Uri?) {
        val expired = SystemClock.elapsedRealtime() >= transfer.deadline
        // A file published after the session ended, a cancel or the deadline is deleted on the
        // worker, then this runs again with null.
        if (uri != null && (!isCurrent(owner) || transfer.stopped.get() || expired || !accepts(view.url))) {
            io.execute {
                deleteIncomplete(resolver, uri)
                handler.post { finishWrite(owner, transfer, null) }
            }
            return
        }
        // Cleared only here, so busy lasts until any deletion has also finished.
        writing = null
        if (destroyed) io.shutdown()
        // A timeout that already ended the transfer has reported its own result, so nothing more
        // is sent.
        if (!isCurrent(owner) || owner.transfer != transfer) return
        if (!accepts(view.url)) return invalidate(owner)
        owner.transfer = null
        disarm(owner)
        // Expiry is checked before cancellation, so a transfer that was both cancelled and late
        // reports timeout.
        when {
            expired -> result(owner, transfer.id, "error", "timeout")
            transfer.stopped.get() -> result(owner, transfer.id, "cancelled")
            uri != null -> result(owner, transfer.id, "saved")
            else -> result(owner, transfer.id, "error", "storage")
        }
    }

    /**
     * Each ack restarts the timer and tells the page which offset to send next.
     */
    private fun acknowledge(owner: Session, transfer: Transfer) {
        arm(owner)
        send(owner, JSONObject().put("type", "ack").put("id", transfer.id).put("offset", transfer.offset))
    }

    /**
     * A null error means the page cancelled; any other value is reported as that error code.
     */
    private fun stop(owner: Session, transfer: Transfer, error: String?) {
        transfer.stopped.set(true)
        disarm(owner)
        // A cancel during a write keeps the transfer attached, so finishWrite reports cancelled
        // once the worker is done.
        if (writing == transfer && error == null) return arm(owner)
        owner.transfer = null
        result(owner, transfer.id, if (error == null) "cancelled" else "error", error)
    }

    /**
     * Replaces any earlier timer for the session, so at most one is pending per session.
     */
    private fun arm(owner: Session) {
        disarm(owner)
        // Fires after the idle period, or earlier when the transfer's deadline comes first.
        val timer = Runnable {
            if (session != owner) return@Runnable
            val transfer = owner.transfer ?: return@Runnable invalidate()
            stop(owner, transfer, "timeout")
        }
        owner.timer = timer
        val now = SystemClock.elapsedRealtime()
        val transfer = owner.transfer
        // With 10 s left before the deadline, the timer fires in 10 s rather than 15 s; a past
        // deadline gives zero.
        val delay = if (transfer == null) IDLE_MS else minOf(IDLE_MS, transfer.deadline - now)
        handler.postDelayed(timer, delay.coerceAtLeast(0))
    }

    private fun disarm(owner: Session) {
        owner.timer?.let { handler.removeCallbacks(it) }
        owner.timer = null
    }

    /**
     * The code key is left out when code is null, because putting null removes the key.
     */
    private fun result(owner: Session, id: Int, status: String, code: String? = null) {
        val message = JSONObject().put("type", "result").put("id", id).put("status", status).put("code", code)
        send(owner, message)
    }

    /**
     * A closed port ends the whole session.
     */
    private fun send(owner: Session, message: JSONObject) {
        try {
            owner.port.postMessage(WebMessage(message.toString()))
        } catch (_: IllegalStateException) {
            invalidate(owner)
        }
    }

    /**
     * Also public, so the owner can close the channel; a closed notice is sent on a best-effort
     * basis and the port is always closed.
     */
    fun invalidate() {
        generation += 1
        pendingGeneration = null
        val owner = session ?: return
        session = null
        disarm(owner)
        // The stopped flag lets a running write notice the change and discard its entry.
        owner.transfer?.stopped?.set(true)
        try {
            owner.port.postMessage(WebMessage("""{"type":"closed"}"""))
        } catch (_: IllegalStateException) {
        } finally {
            owner.port.close()
        }
    }

    /**
     * Ignores sessions that have already been replaced.
     */
    private fun invalidate(owner: Session) {
        if (session == owner) invalidate()
    }

    private fun isCurrent(owner: Session) =
        session == owner && isCurrent(owner.generation, owner.documentId)

    // A session only stays valid for the document and generation it was offered in.
    private fun isCurrent(offeredGeneration: Long, offeredDocument: Long) =
        !destroyed && generation == offeredGeneration && documentId == offeredDocument

    /**
     * Shutting the executor down while a write is still running is left to finishWrite.
     */
    fun destroy() {
        destroyed = true
        invalidate()
        if (writing == null) io.shutdown()
    }

    /**
     * State for one channel; token, document and generation are fixed when the channel is offered.
     */
    private class Session(val port: WebMessagePort, val token: String, val documentId: Long, val generation: Long) {
        var ready = false
        /**
         * The highest begin id seen, used to drop replayed begins.
         */
        var lastId = 0
        var timer: Runnable? = null
        var transfer: Transfer? = null
    }

    /**
     * bytes and offset are written only on the main looper; the io thread reads bytes only after
     * end has checked that every byte arrived.
     */
    private class Transfer(val id: Int, val name: String, size: Int) {
        val bytes = ByteArray(size)
        /**
         * Fixed at creation, so a transfer has MAX_TRANSFER_MS in total no matter how often the
         * idle timer is re-armed.
         */
        val deadline = SystemClock.elapsedRealtime() + MAX_TRANSFER_MS
        var offset = 0
        val stopped = AtomicBoolean()
    }

    companion object {
        private const val MAX_BYTES = 24 * 1024 * 1024
        private const val CHUNK_BYTES = 48 * 1024
        /**
         * A full chunk encodes to 65536 characters, leaving 256 for the JSON around it.
         */
        private const val MAX_MESSAGE = 64 * 1024 + 256
        private const val MIME = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
        private const val MAX_NAME = 180
        private const val IDLE_MS = 15_000L
        private const val MAX_TRANSFER_MS = 120_000L
        private const val TAG = "XlsxExport"
        private val ORIGIN: Uri = Uri.parse("https://portal.example")
        private val WEB_ORIGIN = WebOrigin(ORIGIN)
        private val UNSAFE_NAME = Regex("[^\\p{L}\\p{N} _.-]")

        /**
         * Requires the fixed origin, no user info and exactly the /exports path; a null or
         * unparsable url is refused.
         */
        fun accepts(url: String?): Boolean {
            val parsed = url?.let(Uri::parse) ?: return false
            return WEB_ORIGIN.matches(parsed) &&
                parsed.encodedUserInfo == null && parsed.encodedPath == "/exports"
        }

        /**
         * For example, "  Q3 report/final.XLSX " becomes "Q3 report_final.xlsx", and a name with
         * nothing left becomes "export.xlsx".
         */
        private fun safeName(name: String): String {
            val base = name.trim().let {
                if (it.endsWith(".xlsx", ignoreCase = true)) it.dropLast(5) else it
            }
            val clean = UNSAFE_NAME.replace(base, "_").take(64).trim(' ', '.', '_')
            return "${clean.ifEmpty { "export" }}.xlsx"
        }

        /**
         * Compares the first four bytes against a fixed signature; any file shorter than four
         * bytes fails.
         */
        private fun hasZipHeader(bytes: ByteArray) = bytes.size >= 4 &&
            bytes[0] == 0x50.toByte() && bytes[1] == 0x4B.toByte() &&
            bytes[2] == 0x03.toByte() && bytes[3] == 0x04.toByte()

        /**
         * Failures are only logged, because callers cannot do anything more about them.
         */
        private fun deleteIncomplete(resolver: ContentResolver, uri: Uri) {
            try {
                resolver.delete(uri, null, null)
            } catch (error: SecurityException) {
                Log.w(TAG, "Could not remove an incomplete export.")
            } catch (error: IllegalArgumentException) {
                Log.w(TAG, "Could not remove an incomplete export.")
            } catch (error: IllegalStateException) {
                Log.w(TAG, "Could not remove an incomplete export.")
            }
        }
    }
}
