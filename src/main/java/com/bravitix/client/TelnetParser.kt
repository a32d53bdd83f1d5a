/*
 * Splits a Telnet byte stream into display text, MSDP variables and negotiation replies. process
 * prepends held command bytes, finishes any subnegotiation left open, then scans for IAC sequences
 * and copies all other bytes into a text buffer. Completed subnegotiations pass through dispatchSb
 * to parseMsdp or to the TTYPE and CHARSET handlers, which append replies. splitCompleteUtf8 holds
 * back an unfinished UTF-8 tail, so a character cut between buffers is decoded once it is whole.
 */
package com.bravitix.client

/**
 * Keeps state between calls (an unfinished subnegotiation or command and a cut-off UTF-8 tail),
 * so one instance should get one stream's buffers in arrival order. cols and rows are only used in
 * the NAWS reply.
 */
class TelnetParser(private val cols: Int = 80, private val rows: Int = 24) {

    /**
     * Command bytes and option codes follow the Telnet standard; the MSDP markers delimit names,
     * values, tables and arrays in MSDP payloads.
     */
    companion object {
        private const val IAC: Byte = 255.toByte()
        private const val WILL: Byte = 251.toByte()
        private const val WONT: Byte = 252.toByte()
        private const val DO: Byte = 253.toByte()
        private const val DONT: Byte = 254.toByte()
        private const val SB: Byte = 250.toByte()
        private const val SE: Byte = 240.toByte()
        private const val OPT_ECHO: Byte = 1
        private const val OPT_SGA: Byte = 3
        private const val OPT_TTYPE: Byte = 24
        private const val OPT_NAWS: Byte = 31
        private const val OPT_CHARSET: Byte = 42
        private const val OPT_MSDP: Byte = 69
        private const val MSDP_VAR: Byte = 1
        private const val MSDP_VAL: Byte = 2
        private const val MSDP_TABLE_OPEN: Byte = 3
        private const val MSDP_TABLE_CLOSE: Byte = 4
        private const val MSDP_ARRAY_OPEN: Byte = 5
        private const val MSDP_ARRAY_CLOSE: Byte = 6

        /**
         * Sent one per TTYPE SEND request in list order; once the list runs out, its last entry
         * repeats.
         */
        private val TTYPE_RESPONSES = listOf("BraviTix-Android", "XTERM-256COLOR", "MTTS 141")
    }

    /**
     * Index of the next TTYPE_RESPONSES entry, raised by each SEND request until reset.
     */
    private var ttypeCount = 0
    /**
     * At most three bytes of a cut-off UTF-8 sequence, decoded with the next buffer's text.
     */
    private var partialUtf8 = ByteArray(0)

    /** A command cut off by the end of a buffer (IAC, or IAC with its verb), put in front of the next. */
    private var heldCommand = ByteArray(0)

    // Subnegotiation state (persists across buffer boundaries)
    private var inSb = false
    private var sbOpt: Byte = 0
    /**
     * May end in IAC, which can pair with an SE that opens the next buffer.
     */
    private val sbPayload = mutableListOf<Byte>()

    /**
     * Drops any unfinished subnegotiation or command and held UTF-8 bytes and restarts the TTYPE
     * sequence, so the next buffer is parsed as the start of a new stream.
     */
    fun reset() {
        ttypeCount = 0
        partialUtf8 = ByteArray(0)
        heldCommand = ByteArray(0)
        inSb = false
        sbOpt = 0
        sbPayload.clear()
    }

    /**
     * Parses one buffer in arrival order. MSDP variables keep their order of appearance, and a
     * repeated name keeps its last value. A cut-off command or UTF-8 sequence is held for the next
     * call.
     */
    fun process(input: ByteArray): TelnetResult {
        // For example, IAC DO held from the last call joins an input that starts with the option
        // byte.
        val bytes = heldCommand + input
        heldCommand = ByteArray(0)
        val textBuffer = ByteArray(bytes.size)
        var textLen = 0
        val msdp = linkedMapOf<String, String>()
        val responses = mutableListOf<ByteArray>()
        var i = 0

        // Continue a subnegotiation that started in the previous buffer
        if (inSb) {
            while (i < bytes.size) {
                // An IAC that ended the previous buffer pairs with an SE that starts this one.
                val splitEnd = i == 0 && bytes[0] == SE && sbPayload.lastOrNull() == IAC
                if (splitEnd || bytes[i] == IAC && i + 1 < bytes.size && bytes[i + 1] == SE) {
                    // The IAC belongs to the terminator, not the payload, so it is dropped before
                    // dispatch.
                    if (splitEnd) sbPayload.removeAt(sbPayload.size - 1)
                    i += if (splitEnd) 1 else 2
                    dispatchSb(sbOpt, sbPayload.toByteArray(), msdp, responses)
                    inSb = false
                    sbOpt = 0
                    sbPayload.clear()
                    break
                }
                sbPayload.add(bytes[i])
                i++
            }
            // No terminator yet: the whole buffer was payload, so nothing is returned.
            if (inSb) return TelnetResult("", msdp, responses)
        }

        while (i < bytes.size) {
            if (bytes[i] != IAC) {
                if (textLen < textBuffer.size) textBuffer[textLen++] = bytes[i]
                i++
                continue
            }

            i++ // skip IAC
            // A verb that takes an option needs that byte too; a command cut off here waits for the
            // next buffer.
            val needs = if (i < bytes.size && bytes[i] in listOf(DO, DONT, WILL, WONT, SB)) 2 else 1
            if (i + needs > bytes.size) { heldCommand = bytes.copyOfRange(i - 1, bytes.size); break }
            if (i >= bytes.size) break

            when (bytes[i]) {
                DO -> {
                    i++
                    if (i >= bytes.size) break
                    val opt = bytes[i]; i++
                    when (opt) {
                        OPT_TTYPE -> responses.add(byteArrayOf(IAC, WILL, OPT_TTYPE))
                        OPT_NAWS -> {
                            responses.add(byteArrayOf(IAC, WILL, OPT_NAWS))
                            // The window size follows the WILL at once, built from the
                            // constructor's cols and rows.
                            responses.add(buildNaws())
                        }
                        OPT_CHARSET -> responses.add(byteArrayOf(IAC, WILL, OPT_CHARSET))
                        OPT_SGA -> responses.add(byteArrayOf(IAC, WILL, OPT_SGA))
                        OPT_ECHO -> responses.add(byteArrayOf(IAC, WILL, OPT_ECHO))
                        OPT_MSDP -> responses.add(byteArrayOf(IAC, WILL, OPT_MSDP))
                        else -> responses.add(byteArrayOf(IAC, WONT, opt))
                    }
                }
                WILL -> {
                    i++
                    if (i >= bytes.size) break
                    val opt = bytes[i]; i++
                    when (opt) {
                        OPT_MSDP -> responses.add(byteArrayOf(IAC, DO, OPT_MSDP))
                        OPT_SGA -> responses.add(byteArrayOf(IAC, DO, OPT_SGA))
                        OPT_ECHO -> responses.add(byteArrayOf(IAC, DO, OPT_ECHO))
                        OPT_CHARSET -> responses.add(byteArrayOf(IAC, DO, OPT_CHARSET))
                        else -> responses.add(byteArrayOf(IAC, DONT, opt))
                    }
                }
                WONT, DONT -> { i++ }
                // A subnegotiation that runs past the end of the buffer moves its option and
                // payload into the carried state.
                SB -> {
                    i++
                    if (i >= bytes.size) break
                    val opt = bytes[i]; i++
                    val payload = mutableListOf<Byte>()
                    var complete = false
                    while (i < bytes.size) {
                        // A trailing IAC with nothing after it stays in the payload, for the
                        // carried-state loop to pair with SE.
                        if (bytes[i] == IAC && i + 1 < bytes.size && bytes[i + 1] == SE) {
                            i += 2; complete = true; break
                        }
                        payload.add(bytes[i]); i++
                    }
                    if (complete) {
                        dispatchSb(opt, payload.toByteArray(), msdp, responses)
                    } else {
                        // SB started but not terminated in this buffer — save for next process()
                        inSb = true
                        sbOpt = opt
                        sbPayload.addAll(payload)
                    }
                }
                // IAC IAC stands for one literal 255 byte in the text.
                IAC -> {
                    if (textLen < textBuffer.size) textBuffer[textLen++] = IAC
                    i++
                }
                else -> { i++ }
            }
        }

        // Combine new bytes with any partial UTF-8 sequence from the previous buffer
        val newSlice = if (textLen > 0) textBuffer.copyOf(textLen) else ByteArray(0)
        // The held bytes go first, because they lead a sequence whose rest starts this text.
        val combined = partialUtf8 + newSlice
        val (complete, partial) = splitCompleteUtf8(combined)
        partialUtf8 = partial
        // Malformed bytes are decoded as the standard replacement character.
        val text = String(complete, Charsets.UTF_8)

        return TelnetResult(text, msdp, responses)
    }

    /**
     * Finds the last lead byte among the final four and checks whether the bytes from it reach the
     * length it announces. For example, with an ending of E2 82: 82 is a continuation byte, and E2
     * announces 3 bytes but only 2 are present, so both go to the tail. If an ASCII byte or a
     * non-UTF-8 byte is found first, everything is kept.
     */
    private fun splitCompleteUtf8(bytes: ByteArray): Pair<ByteArray, ByteArray> {
        if (bytes.isEmpty()) return Pair(bytes, ByteArray(0))
        // Walk back over at most the last 4 bytes to find the last lead byte
        val i = bytes.size - 1
        for (j in i downTo maxOf(0, i - 3)) {
            val b = bytes[j].toInt() and 0xFF
            if (b and 0x80 == 0) break  // ASCII — sequence is complete up to here
            val seqLen = when {
                b and 0xE0 == 0xC0 -> 2
                b and 0xF0 == 0xE0 -> 3
                b and 0xF8 == 0xF0 -> 4
                b and 0xC0 == 0x80 -> continue  // continuation byte, keep searching
                else -> break
            }
            val available = bytes.size - j
            return if (available >= seqLen) {
                Pair(bytes, ByteArray(0))  // complete
            } else {
                Pair(bytes.copyOf(j), bytes.copyOfRange(j, bytes.size))
            }
        }
        return Pair(bytes, ByteArray(0))
    }

    /**
     * A payload starting with 1 is a SEND request; the third and every later request gets the last
     * name.
     */
    private fun handleTtypeSb(payload: List<Byte>, responses: MutableList<ByteArray>) {
        if (payload.firstOrNull() == 1.toByte()) {
            val name = TTYPE_RESPONSES[ttypeCount.coerceAtMost(TTYPE_RESPONSES.size - 1)]
            ttypeCount++
            responses.add(buildTtype(name))
        }
    }

    private fun handleCharsetSb(payload: List<Byte>, responses: MutableList<ByteArray>) {
        // payload[0] == 0x01 is a charset REQUEST followed by the offered charsets
        if (payload.firstOrNull() == 1.toByte()) {
            // Each byte becomes one character, so the offered list, separators included, is
            // searched as text, ignoring case.
            val charsets = payload.drop(1).map { (it.toInt() and 0xFF).toChar() }.joinToString("")
            if (charsets.uppercase().contains("UTF-8")) {
                responses.add(buildCharsetAccepted("UTF-8"))
            }
        }
    }

    /**
     * Payloads for any other option are ignored.
     */
    private fun dispatchSb(opt: Byte, payload: ByteArray, msdp: MutableMap<String, String>, responses: MutableList<ByteArray>) {
        when (opt) {
            OPT_MSDP -> parseMsdp(payload, msdp)
            OPT_TTYPE -> handleTtypeSb(payload.toList(), responses)
            OPT_CHARSET -> handleCharsetSb(payload.toList(), responses)
        }
    }

    /**
     * Reads VAR name VAL value groups; a name without VAL ends parsing, and a repeated name
     * overwrites its earlier value.
     */
    private fun parseMsdp(payload: ByteArray, msdp: MutableMap<String, String>) {
        var i = 0
        while (i < payload.size) {
            if (payload[i] != MSDP_VAR) { i++; continue }
            i++
            val key = StringBuilder()
            while (i < payload.size && payload[i] != MSDP_VAL) {
                key.append((payload[i].toInt() and 0xFF).toChar()); i++
            }
            if (i >= payload.size) break
            i++ // skip MSDP_VAL
            val (value, nextPos) = parseValue(payload, i)
            i = nextPos
            if (value != null) msdp[key.toString()] = value
        }
    }

    /**
     * Returns the value after VAL and the index to resume at. An array becomes its non-empty
     * elements joined by spaces, e.g. VAL a VAL b gives a b. A table keeps its raw bytes as
     * characters up to its matching close. Anything else runs to the next VAR.
     */
    private fun parseValue(payload: ByteArray, startPos: Int): Pair<String?, Int> {
        var i = startPos
        return when {
            i < payload.size && payload[i] == MSDP_ARRAY_OPEN -> {
                // MSDP array: flatten elements to space-separated string
                i++
                val elements = mutableListOf<String>()
                while (i < payload.size && payload[i] != MSDP_ARRAY_CLOSE) {
                    if (payload[i] == MSDP_VAL) {
                        i++
                        val elem = StringBuilder()
                        while (i < payload.size && payload[i] != MSDP_VAL && payload[i] != MSDP_ARRAY_CLOSE) {
                            elem.append((payload[i].toInt() and 0xFF).toChar()); i++
                        }
                        if (elem.isNotEmpty()) elements.add(elem.toString())
                    } else i++
                }
                if (i < payload.size && payload[i] == MSDP_ARRAY_CLOSE) i++
                Pair(elements.joinToString(" "), i)
            }
            i < payload.size && payload[i] == MSDP_TABLE_OPEN -> {
                // MSDP table: capture the raw nested content up to the matching close
                i++
                val tableContent = StringBuilder()
                // depth counts nested opens, so only the close matching the first open ends the
                // loop; that close is not copied.
                var depth = 1
                while (i < payload.size && depth > 0) {
                    when (payload[i]) {
                        MSDP_TABLE_OPEN -> { depth++; tableContent.append((payload[i].toInt() and 0xFF).toChar()) }
                        MSDP_TABLE_CLOSE -> { depth--; if (depth > 0) tableContent.append((payload[i].toInt() and 0xFF).toChar()) }
                        else -> tableContent.append((payload[i].toInt() and 0xFF).toChar())
                    }
                    i++
                }
                Pair(tableContent.toString(), i)
            }
            else -> {
                // Scalar value
                val value = StringBuilder()
                while (i < payload.size && payload[i] != MSDP_VAR) {
                    value.append((payload[i].toInt() and 0xFF).toChar()); i++
                }
                Pair(value.toString(), i)
            }
        }
    }

    /**
     * Width and height are sent as 16-bit big-endian values; the defaults 80 and 24 give the bytes
     * 0 80 0 24.
     */
    private fun buildNaws(): ByteArray = byteArrayOf(
        IAC, SB, OPT_NAWS,
        (cols shr 8).toByte(), cols.toByte(),
        (rows shr 8).toByte(), rows.toByte(),
        IAC, SE
    )

    /**
     * The byte 0 after TTYPE is IS; the frame adds six bytes to the name.
     */
    private fun buildTtype(name: String): ByteArray {
        val nb = name.toByteArray(Charsets.US_ASCII)
        return ByteArray(6 + nb.size).also { p ->
            p[0] = IAC; p[1] = SB; p[2] = OPT_TTYPE; p[3] = 0
            nb.copyInto(p, 4); p[4 + nb.size] = IAC; p[5 + nb.size] = SE
        }
    }

    private fun buildCharsetAccepted(charset: String): ByteArray {
        val cb = charset.toByteArray(Charsets.US_ASCII)
        return ByteArray(6 + cb.size).also { p ->
            p[0] = IAC; p[1] = SB; p[2] = OPT_CHARSET; p[3] = 2 // ACCEPTED
            cb.copyInto(p, 4); p[4 + cb.size] = IAC; p[5 + cb.size] = SE
        }
    }
}
