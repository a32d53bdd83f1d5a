package com.bravitix.client

import android.os.Handler
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.io.OutputStream
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * MUD connection layer; runs the socket read loop on a background thread and
 * decodes the inbound byte stream through [TelnetParser].
 *
 * Threading:
 *   socket read loop on background thread -> TelnetParser.process(...)
 *                                               |-> responses written back on the read thread
 *                                               |-> onText (main thread via handler)
 *                                               `-> onMsdp (main thread via handler)
 *
 * Stream correctness is the TelnetParser's job; this class just shuttles bytes
 * in and out of the socket.
 */
class MudConnection(
    private val host: String,
    private val port: Int,
    private val handler: Handler,
    /** Called when the connection is established. */
    private val onConnected: () -> Unit,
    /** Called when the connection is closed or fails. */
    private val onDisconnected: () -> Unit,
    /** Text callback, always invoked on the main thread. */
    private val onText: (String) -> Unit,
    /** MSDP variable updates (name to value), on the main thread. */
    private val onMsdp: (Map<String, String>) -> Unit,
) {
    // 80x24 terminal.
    private val parser = TelnetParser(80, 24)

    // Use volatile so reads/writes are guaranteed visible across threads.
    @Volatile private var running = false
    /**
     * Set only once connected and cleared in the read thread's finally; while null, rawWrite does
     * nothing.
     */
    private var socket: Socket? = null
    // Output stream for writing bytes.
    private var output: OutputStream? = null
    // The read thread of the latest connect(); an older one leaves the shared state to it.
    @Volatile private var readThread: Thread? = null
    // Single background sender: keeps socket writes off the main thread.
    private val sender = Executors.newSingleThreadExecutor()

    // Variables discovered from the server's REPORTABLE_VARIABLES list, and
    // whether that list has already been requested.
    @Volatile private var reportableVars: List<String>? = null
    /**
     * Never reset, so REPORTABLE_VARIABLES is requested at most once per instance, including
     * across reconnects.
     */
    @Volatile private var reportableVarsRequested = false

    companion object {
        // MSDP variables to subscribe to with REPORT once MSDP is negotiated.
        private val MSDP_BRAVITIX_VARS = listOf(
            "CHARACTER_NAME",
            "LEVEL",
            "RACE",
            "SERVER_ID",
            "UPDATE_TIME",
            "UPDATE_EPOCH",
            "BASE_PL",
            "POWERLEVEL",
            "POWERLEVEL_MAX",
            "KI",
            "KI_MAX",
            "FATIGUE",
            "FATIGUE_MAX",
            "GODKI",
            "GODKI_MAX",
            "DARK_ENERGY",
            "MAX_DENERGY",
            "RAGE",
            "HUNGER",
            "THIRST",
            "STR",
            "STR_BASE",
            "INT",
            "INT_BASE",
            "WIS",
            "WIS_BASE",
            "SPD",
            "SPD_BASE",
            "CON",
            "CON_BASE",
            "HITROLL",
            "DAMROLL",
            "ARMOR",
            "MAX_GRAVITY",
            "ROOM_GRAVITY",
            "ZENNI",
            "TOKENS",
            "EPOINTS",
            "UBS",
            "LBS",
            "AREA_NAME",
            "ROOM_NAME",
            "ROOM_VNUM",
            "WORLD_TIME",
            "AFFECTS",
            "BUFF_MASTERY",
            "HAS_ALL_DRAGONBALLS",
            "OPPONENT_NAME",
            "OPPONENT_HEALTH",
            "OPPONENT_HEALTH_MAX",
            "OPPONENT_LEVEL",
            "COMBO_HISTORY",
        )
    }

    /**
     * running turns true at the start of connect(), before the socket is open, so this reads false
     * during a pending attempt.
     */
    val isDisconnected: Boolean get() = !running

    /** Connect in the background with a 10 second connect timeout and no read timeout. */
    @Synchronized
    fun connect() {
        if (running) return
        // Set before the thread starts, so a second connect() returns early.
        running = true
        DiagnosticLogger.log("Network", "connect() called for $host:$port")
        val t = Thread {
            val sock = Socket()
            try {
                DiagnosticLogger.log("Network", "Socket created, connecting to $host:$port...")
                // 10 second connect timeout
                sock.connect(InetSocketAddress(host, port), 10000)
                // 0 = block on reads without a timeout.
                sock.soTimeout = 0
                // OS-level TCP keep-alive runs alongside the 5 second IAC NOP timer.
                sock.keepAlive = true
                socket = sock
                output = sock.getOutputStream()
                DiagnosticLogger.log("Network", "✅ Connected to $host:$port, starting readLoop (TCP keep-alive enabled)")
                // Clears parser state so nothing from an earlier session carries into the new
                // stream.
                parser.reset()
                startKeepalive()
                // Posted before the first read, so onConnected is queued on the handler ahead of
                // any text or MSDP callback.
                handler.post { onConnected() }
                readLoop(sock)
            } catch (e: Exception) {
                DiagnosticLogger.logException("Network", "❌ Connection failed", e)
            } finally {
                // onDisconnected is posted only if running was still true here. A failed connect
                // attempt also posts it, without onConnected having run, but after disconnect()
                // has cleared running no callback is posted.
                // A connect() right after disconnect() has a newer read thread by now: running,
                // the socket fields and the keep-alive are then that thread's, and this thread
                // only closes its own socket.
                val wasRunning: Boolean
                synchronized(this@MudConnection) {
                    val own = readThread === Thread.currentThread()
                    wasRunning = running && own
                    if (own) {
                        running = false
                        // Nulling the future lets startKeepalive schedule again on the next connect().
                        keepaliveFuture?.cancel(false)
                        keepaliveFuture = null
                        socket = null
                        output = null
                    }
                }
                try { sock.close() } catch (_: IOException) {}
                DiagnosticLogger.log("Network", "Thread cleanup: wasRunning=$wasRunning")
                if (wasRunning) {
                    DiagnosticLogger.log("Network", "Posting onDisconnected()")
                    handler.post { onDisconnected() }
                }
            }
        }
        t.isDaemon = true
        readThread = t
        t.start()
    }

    /**
     * Inner read loop; runs on the caller's thread (the background read thread).
     * Parsing and auto-responses are confined to this thread, so the parser's
     * single-threaded contract holds.
     *
     * Continues until the connection closes, an I/O error occurs, or `running`
     * is set false by [disconnect].
     */
    private fun readLoop(sock: Socket) {
        // Reuse a fixed-size buffer for reading; safe to reuse because its contents are copied before parsing.
        val buf = ByteArray(4096)
        val input = sock.getInputStream()
        var readCount = 0
        DiagnosticLogger.log("Network", "readLoop started, waiting for data...")
        // running is checked only between reads. Reads block with no timeout, so the socket close
        // in disconnect() is what ends a waiting read.
        while (running) {
            val n: Int = try {
                input.read(buf)
            } catch (e: SocketTimeoutException) {
                DiagnosticLogger.log("Network", "⚠️ Socket read timeout (5min with no data) - keepalive may have failed or connection is stalled after $readCount reads")
                break
            } catch (e: IOException) {
                DiagnosticLogger.logException("Network", "❌ Read exception after $readCount reads", e)
                break
            }
            // -1 means the server closed the stream.
            if (n < 0) {
                DiagnosticLogger.log("Network", "❌ Socket closed (n < 0) after $readCount reads")
                break
            }
            readCount++
            if (readCount % 100 == 0) {
                DiagnosticLogger.log("Network", "📊 Received $readCount packets so far...")
            }
            // TelnetParser.process() returns clean text, decoded MSDP variables
            // and the negotiation responses to send back.
            val result = parser.process(buf.copyOfRange(0, n))
            var agreedMsdp = false
            for (resp in result.responses) {
                rawWrite(resp)
                // IAC DO MSDP (0xFF 0xFD 0x45) or IAC WILL MSDP (0xFF 0xFB 0x45)
                if (resp.size == 3 && resp[2] == 69.toByte() &&
                    (resp[1] == (-3).toByte() || resp[1] == (-5).toByte())
                ) {
                    agreedMsdp = true
                }
            }
            if (agreedMsdp) {
                DiagnosticLogger.log("Network", "✅ MSDP negotiated, sending reports")
                sendMsdpReports()
            }

            // Dispatch callbacks on the main thread
            if (result.msdp.isNotEmpty()) {
                // Snapshot taken on the read thread, so the posted lambda does not depend on the
                // parser's result object afterwards.
                val msdpUpdates = result.msdp.toMap()
                handler.post { onMsdp(msdpUpdates) }
            }
            if (result.text.isNotEmpty()) {
                val text = result.text
                // If post returns false the text chunk is dropped and only logged.
                val posted = handler.post { dispatchText(text) }
                if (!posted) {
                    DiagnosticLogger.log("Network", "⚠️ HANDLER POST FAILED for text, queue full?")
                }
            }
        }
        DiagnosticLogger.log("Network", "❌ readLoop exited after $readCount reads")
    }

    /** Central text dispatch, runs on the main thread. */
    private fun dispatchText(raw: String) {
        onText(raw)
    }

    /**
     * Requests REPORTABLE_VARIABLES once for dynamic discovery, then sends
     * REPORT for each known variable.
     */
    private fun sendMsdpReports() {
        if (!reportableVarsRequested) {
            reportableVarsRequested = true
            DiagnosticLogger.log("Network", "📋 Requesting REPORTABLE_VARIABLES for dynamic discovery...")
            sendMsdpRequest("REPORTABLE_VARIABLES", "LIST")
        }
        for (varName in MSDP_BRAVITIX_VARS) {
            sendMsdpRequest(varName)
        }
    }

    // IAC SB MSDP MSDP_VAR "REPORT" MSDP_VAL <name> IAC SE; a list such as REPORTABLE_VARIABLES is
    // asked for with "LIST".
    private fun sendMsdpRequest(varName: String, command: String = "REPORT") {
        val nameBytes = varName.toByteArray(Charsets.US_ASCII)
        val cmdBytes  = command.toByteArray(Charsets.US_ASCII)
        // Layout is 4 header bytes, "REPORT", MSDP_VAL, the name, then IAC SE; "LEVEL" gives 4 + 6
        // + 1 + 5 + 2 = 18 bytes.
        val pkt = ByteArray(4 + cmdBytes.size + 1 + nameBytes.size + 2)
        var i = 0
        pkt[i++] = 0xFF.toByte() // IAC
        pkt[i++] = 0xFA.toByte() // SB
        pkt[i++] = 69            // MSDP
        pkt[i++] = 1             // MSDP_VAR
        for (b in cmdBytes)  pkt[i++] = b
        pkt[i++] = 2             // MSDP_VAL
        for (b in nameBytes) pkt[i++] = b
        pkt[i++] = 0xFF.toByte() // IAC
        // Last slot, so i is not incremented.
        pkt[i]   = 0xF0.toByte() // SE
        rawWrite(pkt)
    }

    /**
     * Handles the whitespace-separated REPORTABLE_VARIABLES list: stores it
     * (only the first time) and sends REPORT for every variable in it.
     */
    fun requestMsdpVariables(varList: String) {
        // Only the first non-empty list is used; a blank list leaves reportableVars null, so a
        // later list is still accepted.
        if (reportableVars != null) return
        // The filter drops the empty tokens produced by leading or trailing whitespace, so " A  B
        // " gives [A, B].
        val vars = Regex("\\s+").split(varList).filter { it.isNotEmpty() }
        if (vars.isEmpty()) return
        reportableVars = vars
        DiagnosticLogger.log("Network", "✅ Discovered ${vars.size} MSDP variables, requesting all...")
        for (varName in vars) {
            // These writes happen on the caller's thread through rawWrite, not through sender.
            sendMsdpRequest(varName)
        }
    }

    /**
     * Enqueue raw bytes for socket write. Safe to call from any thread.
     */
    fun send(bytes: ByteArray) {
        // The single-thread executor keeps writes in the order send() was called.
        sender.execute { rawWrite(bytes) }
    }

    /** Write bytes directly to the socket output, ignoring I/O errors. */
    internal fun rawWrite(bytes: ByteArray) {
        try {
            // The read, sender, script and keep-alive threads all write: one write at a time.
            output?.let { synchronized(it) { it.write(bytes) } }
        } catch (_: IOException) {
            // Socket closed; swallowed post-disconnect writes are expected.
        }
    }

    // NAWS subnegotiation: IAC SB NAWS cols_hi cols_lo rows_hi rows_lo IAC SE
    fun sendNaws(cols: Int, rows: Int) {
        // Each dimension is sent as two bytes, high byte first, keeping only the low 16 bits;
        // 80x24 becomes 00 50 00 18.
        sender.execute {
            rawWrite(byteArrayOf(
                0xFF.toByte(), 0xFA.toByte(), 31,
                (cols shr 8).toByte(), cols.toByte(),
                (rows shr 8).toByte(), rows.toByte(),
                0xFF.toByte(), 0xF0.toByte(),
            ))
        }
    }

    /** Close the socket (idempotent). onDisconnected fires from the read thread's `finally` once the read loop observes EOF/ error. */
    fun disconnect() {
        // Clearing running first stops the read loop after the current read. The close runs on the
        // sender thread, after any writes already queued there.
        running = false
        // The socket is taken now, so a connect() right after this one keeps its new socket.
        val current = socket
        sender.execute {
            try { current?.close() } catch (_: IOException) {}
        }
    }

    /**
     * Re-negotiate MSDP by sending IAC DO MSDP (0xFF 0xFD 0x45).
     */
    fun renegotiateMsdp() {
        // Does nothing unless a connection is active.
        if (!running) return
        DiagnosticLogger.log("Network", "🔄 Renegotiating MSDP...")
        val seq = byteArrayOf(0xFF.toByte(), 0xFD.toByte(), 69)
        sender.execute { rawWrite(seq) }
    }

    /**
     * Disconnect MSDP by sending IAC DONT MSDP (0xFF 0xFE 0x45).
     */
    fun disconnectMsdp() {
        if (!running) return
        DiagnosticLogger.log("Network", "🔌 Disconnecting MSDP...")
        val seq = byteArrayOf(0xFF.toByte(), 0xFE.toByte(), 69)
        sender.execute { rawWrite(seq) }
    }

    // --- Keepalive ---
    // A cancellable future plus a small scheduled-executor: a cancellable repeating task.

    private var keepaliveFuture: ScheduledFuture<*>? = null
    private val keepaliveScheduler: ScheduledExecutorService = Executors.newScheduledThreadPool(1)
    private var lastKeepaliveSent = System.currentTimeMillis()

    /**
     * Start the keepalive timer to prevent NAT/firewall from dropping the TCP connection.
     * Sends a lightweight IAC NOP every 5 seconds.
     */
    private fun startKeepalive() {
        // Prevents a second repeating task; connect()'s finally clears the future after each
        // session.
        if (keepaliveFuture != null) return  // already running
        // The first NOP goes out 5 s after connect, then every 5 s.
        keepaliveFuture = keepaliveScheduler.scheduleAtFixedRate( Runnable {
            sendKeepalive()
        }, 5, 5, TimeUnit.SECONDS)
        DiagnosticLogger.log("Network", "✅ Keepalive started (5s interval, OS TCP keep-alive enabled)")
    }

    /**
     * Send a lightweight IAC NOP to keep the connection alive through NAT/firewall.
     */
    private fun sendKeepalive() {
        if (!running) return
        // Failures are only logged; the read loop detects a dead socket.
        try {
            // Send IAC NOP (0xFF 0xF1) as a keepalive.
            // This is a lightweight telnet command that won't disrupt MUD gameplay.
            val nop = byteArrayOf(0xFF.toByte(), 0xF1.toByte())
            output?.let { synchronized(it) { it.write(nop) } }
            lastKeepaliveSent = System.currentTimeMillis()
        } catch (e: Exception) {
            DiagnosticLogger.log("Network", "⚠️ Keepalive FAILED: ${e.message} - output may be closed")
        }
    }
}
