/*
 * Connects to a WebSocket endpoint through OkHttp and exposes it as a pair of byte streams. Binary
 * frames from the server pass through a TelnetInputFilter and are written into a pipe, whose
 * reading end is the input stream. Bytes written to the output stream are sent as binary frames.
 * connect2 builds the request, starts the socket and blocks on an AutoResetEvent until the
 * listener's onOpen or onFailure releases it, and it creates the output stream only after that
 * succeeds. disconnect closes the socket, stops the client's threads and closes both streams.
 */
package app.connect

import android.os.Build
import app.ansi.AutoResetEvent
import app.ansi.AppLog
import mong.moptt.extensions.tagFor
import mong.moptt.service.AppConfig
import okhttp3.CipherSuite
import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.TlsVersion
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.util.regex.Pattern

class WebSocketConnection : Connection() {
    /**
     * Set by connect2 and cleared by disconnect. The output stream sends through it with safe
     * calls, so writes made after disconnect go nowhere.
     */
    var webSocket: WebSocket? = null
        private set

    private var client: OkHttpClient? = null

    /**
     * The reading end of the pipe that the listener fills, created anew on each connect2.
     */
    var input: PipedInputStream? = null
        private set

    private var output: OutputStream? = null

    private fun reset() {

    }

    @Throws(IOException::class, InterruptedException::class)
    override fun connect2(url: String) {
        super@WebSocketConnection.connect2(url)
        this@WebSocketConnection.reset()

        // This must be assigned before the listener object is built, because the listener's pOut
        // connects to input when it is constructed.
        this@WebSocketConnection.input = PipedInputStream()
        val builder = Request.Builder().url(url)

        val matcher = Pattern.compile("\\.ptt\\d?\\.cc").matcher(url)
        if (matcher.find()) {
            val origin = "https://term" + matcher.group(0)
            builder.header("Origin", origin)

            // The User-Agent header is added only for matching hosts, and only when the config
            // flag is on.
            if (AppConfig.getInstance().setUserAgentOnWebsocket) {
                val userAgent = "MoPTT/2026101300 Android/" + Build.VERSION.RELEASE
                builder.header("User-Agent", userAgent)
                AppLog.info(tagFor(this), "User agent: $userAgent")
            }
        } else {
            builder.header("Origin", "app://moptt")
        }

        // Written by onFailure on an OkHttp thread and read here after the wait, with the event as
        // the handoff between them.
        var failure: Throwable? = null

        val event = AutoResetEvent(false)

        // Stays true until the socket opens; failures before that abort the connect.
        var isOpening = true

        val listener = object : WebSocketListener() {
            // Writes to a pipe block while the pipe's buffer is full, so the OkHttp thread stalls
            // until someone reads from input.
            private val pOut: PipedOutputStream = PipedOutputStream(input)
            private val filter: TelnetInputFilter = TelnetInputFilter()

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                AppLog.info(tagFor(this@WebSocketConnection), "onClose")
                closeStreams()
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                AppLog.info(tagFor(this@WebSocketConnection), "onClosing: $reason")
                closeStreams()
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                AppLog.debug(tagFor(this@WebSocketConnection), "onError: $t")
                // Before the open, the failure is stored and the waiting connect2 is woken so it
                // can throw. After the open, the pipe is closed instead, so the reader sees end of
                // stream.
                if (isOpening) {
                    failure = t
                    event.set()
                } else {
                    closeStreams()
                }
            }

            // Text frames are only logged, and nothing from them reaches the input stream.
            override fun onMessage(webSocket: WebSocket, text: String) {
                AppLog.verbose(tagFor(this@WebSocketConnection), "Received message: $text")
            }

            @Throws(IOException::class)
            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                val bytes = bytes.toByteArray()
                AppLog.verbose(tagFor(this@WebSocketConnection), "Received " + bytes.size + " bytes")

                // The filter may return an empty array, for example when a frame holds nothing for
                // the reader, and in that case nothing is written to the pipe.
                val filtered = filter.filter(bytes)

                if (filtered.isNotEmpty()) {
                    pOut.write(filtered)
                    pOut.flush()
                }
            }

            override fun onOpen(webSocket: WebSocket, response: Response) {
                AppLog.info(tagFor(this@WebSocketConnection), "onOpen")
                // Cleared before waking connect2, so any later failure takes the close path rather
                // than being stored.
                isOpening = false
                event.set()
            }

            // Only the writing end is closed: the reader still gets what was received before the
            // close (the BBS's last screen), then the end of the stream.
            fun closeStreams() {
                if (!isConnected) {
                    connected = true

                    pOut.close()
                }
            }
        }

        val spec = ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
            .tlsVersions(TlsVersion.TLS_1_2)
            .cipherSuites(
                CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256,
                CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,
                CipherSuite.TLS_DHE_RSA_WITH_AES_128_GCM_SHA256
            )
            .build()
        val specs = listOf(spec, ConnectionSpec.CLEARTEXT)

        this@WebSocketConnection.client = OkHttpClient.Builder()
            .connectionSpecs(specs)
            .build()

        // newWebSocket returns at once and connects in the background, and the listener's
        // callbacks arrive on OkHttp threads.
        this@WebSocketConnection.webSocket = client?.newWebSocket(builder.build(), listener)

        // For state values 1, 2 or 3, the method sleeps for three seconds and then throws without
        // waiting on the socket.
        when (Connection.state) {
            1, 2, 3 -> {
                Thread.sleep(3000)
                throw IOException("Connection failed")
            }

            else -> {
                // The event is set by onOpen or onFailure. If neither arrives within 30 seconds,
                // the method throws and output stays unset.
                if (!event.tryWaitMillis(30_000)) {
                    throw IOException("Connection timeout")
                }

                // A non-null failure means onFailure fired before onOpen.
                if (failure != null) {
                    throw IOException("Connection failed")
                }

                output = object : OutputStream() {
                    // Payloads above 32768 bytes are sent as several frames.
                    private fun writeBytes(b: ByteArray, off: Int, len: Int) {
                        // For example, a len of 70000 is sent as three frames of 32768, 32768 and
                        // 4464 bytes.
                        if (len <= 32768) {
                            webSocket?.send(b.toByteString(off, len))
                        } else {
                            var offset = 0
                            while (offset < len) {
                                val size = if (offset + 32768 > len) len - offset else 32768
                                val part = b.toByteString(off + offset, size)
                                AppLog.verbose(
                                    tagFor(this@WebSocketConnection),
                                    "Write chunk $size bytes, remain ${len - offset - size} bytes"
                                )
                                webSocket?.send(part)
                                offset += size
                            }
                        }
                    }

                    override fun write(b: Int) {
                        AppLog.verbose(tagFor(this@WebSocketConnection), "Write byte")
                        // Every single-byte write goes out as its own one-byte frame.
                        webSocket?.send(ByteString.of(b.toByte()))
                    }

                    override fun write(b: ByteArray) {
                        AppLog.verbose(tagFor(this@WebSocketConnection), "Write ${b.size} bytes")
                        writeBytes(b, 0, b.size)
                    }

                    override fun write(b: ByteArray, off: Int, len: Int) {
                        AppLog.verbose(tagFor(this@WebSocketConnection), "Write $len bytes")
                        writeBytes(b, off, len)
                    }
                }
            }
        }
    }

    /**
     * Closes the socket with the normal closure code 1000, then shuts down the dispatcher's
     * executor so its threads can end. After input is closed, further pipe writes from a listener
     * still running throw IOException.
     */
    override fun disconnect() {
        super.disconnect()

        AppLog.info(tagFor(this), "Disconnect")
        webSocket?.close(1000, "manually closing")
        webSocket = null

        client?.dispatcher?.executorService?.shutdown()
        client = null

        output?.close()
        output = null

        input?.close()
        input = null
    }

    override fun getInputStream(): InputStream? {
        return input
    }

    override fun getChunkSize(): Int {
        return 1024
    }

    override fun getOutputStream(): OutputStream? {
        return output
    }

    companion object {
        @JvmStatic
        fun runCallback(callback: (Boolean) -> Unit) {
            callback(true)
        }
    }
}
