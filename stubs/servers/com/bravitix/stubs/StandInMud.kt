// Stand-in MUD server, NOT the real game server: a small telnet server on 127.0.0.1 for tests and
// manual runs of the client. It offers MSDP, asks for a name and a password, keeps a table of MSDP
// variables per client, answers REPORT/SEND and LIST REPORTABLE_VARIABLES, and a few commands: set,
// chat, tell, quit; any other line comes back as "You typed: <line>". Chat and tell lines and the
// prompt come coloured with ANSI codes, as a MUD sends them.
package com.bravitix.stubs

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Collections
import java.util.concurrent.CopyOnWriteArrayList

/** Listens on [requestedPort] (0 = any free port, see [port]) after [start]; one thread per client. */
class StandInMud(private val requestedPort: Int = 0) {

    companion object {
        private const val IAC = 255
        private const val WILL = 251
        private const val WONT = 252
        private const val DO = 253
        private const val DONT = 254
        private const val SB = 250
        private const val SE = 240
        private const val MSDP = 69
        private const val MSDP_VAR = 1
        private const val MSDP_VAL = 2
        private const val MSDP_ARRAY_OPEN = 5
        private const val MSDP_ARRAY_CLOSE = 6
        private const val PROMPT = "\u001B[32m> \u001B[0m"

        /** Starting values of each client's MSDP table; CHARACTER_NAME is filled in at login. */
        private val DEFAULT_VARS = linkedMapOf(
            "CHARACTER_NAME" to "", "LEVEL" to "1", "RACE" to "Saiyan",
            "POWERLEVEL" to "1000", "POWERLEVEL_MAX" to "1000", "KI" to "500", "KI_MAX" to "500",
            "FATIGUE" to "0", "FATIGUE_MAX" to "100",
            "STR" to "10", "STR_BASE" to "10", "INT" to "10", "INT_BASE" to "10", "WIS" to "10",
            "WIS_BASE" to "10", "SPD" to "10", "SPD_BASE" to "10", "CON" to "10", "CON_BASE" to "10",
            "HITROLL" to "0", "DAMROLL" to "0", "ARMOR" to "0", "ZENNI" to "0", "TOKENS" to "0",
            "AREA_NAME" to "Stand-in Area", "ROOM_NAME" to "Stand-in Room", "ROOM_VNUM" to "1",
            "ROOM_GRAVITY" to "1", "WORLD_TIME" to "12:00", "AFFECTS" to "",
            "HAS_ALL_DRAGONBALLS" to "0", "OPPONENT_NAME" to "", "OPPONENT_HEALTH" to "0",
            "OPPONENT_HEALTH_MAX" to "0", "COMBO_HISTORY" to "",
        )

        /** Starts the server by hand: `StandInMud [port]`, port 8500 (the client's default) if none. */
        @JvmStatic
        fun main(args: Array<String>) {
            val mud = StandInMud(args.firstOrNull()?.toInt() ?: 8500)
            mud.start()
            println("Stand-in MUD listening on 127.0.0.1:${mud.port}")
            Thread.currentThread().join()
        }
    }

    private var server: ServerSocket? = null
    private val clients: MutableSet<Socket> = Collections.synchronizedSet(HashSet())
    private val lines = CopyOnWriteArrayList<String>()

    /** Every line received from any client, login name and password included, in arrival order. */
    val received: List<String> get() = lines

    /** The port listened on once started. */
    val port: Int get() = server?.localPort ?: requestedPort

    fun start() {
        val s = ServerSocket(requestedPort, 50, InetAddress.getByName("127.0.0.1"))
        server = s
        Thread({ acceptLoop(s) }, "stand-in-mud").apply { isDaemon = true; start() }
    }

    /** Closes the listening socket and every client connection. */
    fun stop() {
        try { server?.close() } catch (_: IOException) {}
        synchronized(clients) { clients.forEach { try { it.close() } catch (_: IOException) {} } }
    }

    /** Waits for a received line matching [pred] (earlier ones count); null after [timeoutMs]. */
    fun awaitLine(pred: (String) -> Boolean, timeoutMs: Long): String? {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            lines.firstOrNull(pred)?.let { return it }
            if (System.currentTimeMillis() >= end) return null
            Thread.sleep(10)
        }
    }

    private fun acceptLoop(s: ServerSocket) {
        while (true) {
            val sock = try { s.accept() } catch (_: IOException) { return }
            clients.add(sock)
            Thread({ Client(sock).run() }, "stand-in-mud-client").apply { isDaemon = true; start() }
        }
    }

    private inner class Client(private val sock: Socket) {
        private val input = BufferedInputStream(sock.getInputStream())
        private val output = sock.getOutputStream()
        private val vars = LinkedHashMap(DEFAULT_VARS)
        private val reported = HashSet<String>()
        private var name = ""

        fun run() {
            try {
                write(IAC, WILL, MSDP)
                send("Name: ")
                var login = readLine() ?: return
                while (login.isBlank()) { send("\r\nName: "); login = readLine() ?: return }
                name = login.trim()
                send("\r\nPassword: ")
                readLine() ?: return
                vars["CHARACTER_NAME"] = name
                if ("CHARACTER_NAME" in reported) sendVar("CHARACTER_NAME")
                reply("Welcome, $name!")
                while (command(readLine() ?: return)) { }
            } catch (_: IOException) {
                // Connection closed.
            } finally {
                clients.remove(sock)
                try { sock.close() } catch (_: IOException) {}
            }
        }

        /** Handles one line after login; false ends the connection. */
        private fun command(line: String): Boolean {
            val rest = line.substringAfter(' ', "")
            when (line.substringBefore(' ')) {
                "quit" -> { send("\r\nGoodbye.\r\n"); return false }
                "set" -> {
                    val v = rest.substringBefore(' ').uppercase()
                    if (v.isEmpty()) { reply("Usage: set VAR VALUE"); return true }
                    vars[v] = rest.substringAfter(' ', "")
                    sendVar(v)
                    reply("$v set.")
                }
                "chat" -> reply("\u001B[33m[CHAT: $name] $rest\u001B[0m")
                "tell" -> reply("\u001B[1;35mStand-in tells you, '$rest'\u001B[0m")
                else -> reply("You typed: $line")
            }
            return true
        }

        /**
         * A reply starts on a line of its own (the prompt before it has no newline) and ends with
         * the prompt.
         */
        private fun reply(text: String) = send("\r\n$text\r\n$PROMPT")

        /** Reads text up to '\n' without '\r', skipping telnet commands and subnegotiations. */
        private fun readLine(): String? {
            val buf = ByteArrayOutputStream()
            while (true) {
                val b = input.read()
                when {
                    b < 0 -> return null
                    b == IAC -> if (readCommand()) buf.write(IAC)
                    b == '\n'.code -> break
                    b != '\r'.code -> buf.write(b)
                }
            }
            return buf.toString(Charsets.UTF_8).also { lines.add(it) }
        }

        /** Reads the rest of a telnet command after IAC; true for IAC IAC, a literal 255. */
        private fun readCommand(): Boolean {
            when (input.read()) {
                IAC -> return true
                WILL, WONT, DO, DONT -> input.read()
                SB -> {
                    val opt = input.read()
                    val payload = ByteArrayOutputStream()
                    while (true) {
                        var b = input.read()
                        if (b == IAC) {
                            b = input.read()
                            if (b == SE) break
                        }
                        if (b < 0) return false
                        payload.write(b)
                    }
                    if (opt == MSDP) msdpRequest(payload.toByteArray())
                }
            }
            return false
        }

        /** VAR command VAL name [VAL name ...], names also inside an array. */
        private fun msdpRequest(payload: ByteArray) {
            var cmd = ""
            var kind = 0
            val token = StringBuilder()
            fun flush() {
                if (kind == MSDP_VAR) cmd = token.toString()
                else if (kind == MSDP_VAL && token.isNotEmpty()) answer(cmd, token.toString())
                token.setLength(0)
            }
            for (b in payload) {
                val c = b.toInt() and 0xFF
                if (c in MSDP_VAR..MSDP_ARRAY_CLOSE) { flush(); kind = c } else token.append(c.toChar())
            }
            flush()
        }

        private fun answer(cmd: String, varName: String) {
            if (cmd == "LIST" && varName == "REPORTABLE_VARIABLES") {
                sendMsdp("REPORTABLE_VARIABLES", byteArrayOf(MSDP_ARRAY_OPEN.toByte()) +
                    vars.keys.fold(ByteArray(0)) { a, k -> a + MSDP_VAL.toByte() + k.toByteArray() } +
                    MSDP_ARRAY_CLOSE.toByte())
            } else if ((cmd == "REPORT" || cmd == "SEND") && varName in vars) {
                if (cmd == "REPORT") reported.add(varName)
                sendVar(varName)
            }
        }

        private fun sendVar(v: String) = sendMsdp(v, vars.getValue(v).toByteArray())

        // IAC SB MSDP VAR name VAL value IAC SE
        private fun sendMsdp(v: String, value: ByteArray) {
            val start = byteArrayOf(IAC.toByte(), SB.toByte(), MSDP.toByte(), MSDP_VAR.toByte())
            output.write(start + v.toByteArray() + MSDP_VAL.toByte() + value + byteArrayOf(IAC.toByte(), SE.toByte()))
        }

        private fun send(text: String) = output.write(text.toByteArray(Charsets.UTF_8))

        private fun write(vararg bytes: Int) = output.write(ByteArray(bytes.size) { bytes[it].toByte() })
    }
}
