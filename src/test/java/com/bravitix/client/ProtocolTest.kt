/*
 * Unit tests for the telnet parser, the line accumulator, the ANSI stripper and the key encoder,
 * fed byte arrays built by bytes(). TelnetParser.process returns the visible text, the negotiation
 * replies to send, and the MSDP values it decoded. The tests that call process twice on one parser
 * show that a half-finished subnegotiation, a trailing IAC or part of a UTF-8 character is carried
 * over to the next buffer.
 */
package com.bravitix.client

import android.view.KeyEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ProtocolTest {

    /**
     * Each Int becomes one byte, keeping its low 8 bits, so 255 becomes 0xFF. Each String becomes
     * its UTF-8 bytes. Any other type throws.
     */
    private fun bytes(vararg parts: Any): ByteArray = parts.fold(ByteArray(0)) { acc, p ->
        acc + when (p) {
            is Int -> byteArrayOf(p.toByte())
            is String -> p.toByteArray(Charsets.UTF_8)
            else -> error("bad part $p")
        }
    }

    /**
     * Masking with 0xFF turns each signed byte into 0..255, so an IAC compares as 255 rather than
     * −1.
     */
    private fun List<ByteArray>.asInts() = map { r -> r.map { it.toInt() and 0xFF } }

    @Test
    fun negotiationRepliesAcceptTtypeNawsMsdpAndRefuseUnknownOptions() {
        // The 100 and 40 passed to the parser come back in the NAWS reply as two 16-bit big-endian
        // values, 0,100 and 0,40. Options 24 and 31 are accepted, 99 is refused with WONT, and the
        // server's WILL MSDP is answered with DO.
        val r = TelnetParser(100, 40).process(bytes(IAC, DO, 24, IAC, DO, 31, IAC, DO, 99, IAC, WILL, MSDP, "ok"))
        assertEquals(listOf(
            listOf(IAC, WILL, 24),
            listOf(IAC, WILL, 31),
            listOf(IAC, SB, 31, 0, 100, 0, 40, IAC, SE),
            listOf(IAC, WONT, 99),
            listOf(IAC, DO, MSDP)
        ), r.responses.asInts())
        assertEquals("ok", r.text)
    }

    @Test
    fun msdpScalarsArraysAndTablesAreDecodedAndKeptOutOfText() {
        // Following MSDP, an array is wrapped in 5 and 6 and a table in 3 and 4, with values
        // inside marked by VAR and VAL.
        val r = TelnetParser().process(bytes("a", IAC, SB, MSDP,
            VAR, "HP", VAL, "50",
            VAR, "LIST", VAL, 5, VAL, "x", VAL, "y", 6,
            VAR, "TAB", VAL, 3, VAR, "K", VAL, "1", 4,
            IAC, SE, "b"))
        assertEquals("50", r.msdp["HP"])
        assertEquals("x y", r.msdp["LIST"])
        assertEquals("\u0001K\u00021", r.msdp["TAB"])
        assertEquals("ab", r.text)
    }

    @Test
    fun subnegotiationCutAcrossTwoBuffersIsJoined() {
        val p = TelnetParser()
        // Until SE arrives, the text before the subnegotiation is returned and no MSDP value is
        // reported.
        val first = p.process(bytes("hi", IAC, SB, MSDP, VAR, "HP", VAL, "4"))
        assertEquals("hi", first.text)
        assertTrue(first.msdp.isEmpty())
        val second = p.process(bytes("2", IAC, SE, "there"))
        assertEquals(mapOf("HP" to "42"), second.msdp)
        assertEquals("there", second.text)
    }

    @Test
    fun subnegotiationCutBetweenIacAndSeStillEnds() {
        val p = TelnetParser()
        // This buffer ends on IAC, so the parser has to remember it for the SE at the start of the
        // next buffer to close the subnegotiation.
        p.process(bytes(IAC, SB, MSDP, VAR, "HP", VAL, "42", IAC))
        val second = p.process(bytes(SE, "there"))
        assertEquals(mapOf("HP" to "42"), second.msdp)
        assertEquals("there", second.text)
    }

    @Test
    fun utf8CharacterCutAcrossTwoBuffersIsHeldUntilComplete() {
        val p = TelnetParser()
        // 0xE2 0x82 are the first two bytes of the euro sign's three-byte UTF-8 form, so only "a"
        // is returned until 0xAC completes it.
        assertEquals("a", p.process(bytes("a", 0xE2, 0x82)).text)
        assertEquals("\u20ACb", p.process(bytes(0xAC, "b")).text)
    }

    @Test
    fun doubledIacIsOneLiteralByteNotACommand() {
        // A doubled IAC stands for one literal 0xFF, so the DO 24 after it is plain text and gets
        // no reply.
        val r = TelnetParser().process(bytes("x", IAC, IAC, DO, 24))
        assertTrue(r.responses.isEmpty())
        // The expected text is built by decoding the same bytes the same way, rather than spelling
        // out the character.
        assertEquals(String(bytes("x", 0xFF, DO, 24), Charsets.UTF_8), r.text)
    }

    @Test
    fun lineAccumulatorJoinsSplitLinesAndDropsCarriageReturns() {
        val lines = mutableListOf<String>()
        val acc = LineAccumulator { lines.add(it) }
        // A lone "\r" does not end a line. The line ends at the "\n" in the next call, with the
        // carriage return dropped. "e" is held until "f\r\n" completes "ef".
        acc.append("ab\r")
        acc.append("\ncd\n")
        acc.append("e")
        assertEquals(listOf("ab", "cd"), lines)
        acc.append("f\r\n")
        assertEquals(listOf("ab", "cd", "ef"), lines)
    }

    @Test
    fun ansiStripperRemovesColourTitleAndCharsetSequencesAndKeepsTheText() {
        assertEquals("[CHAT: Bulma] hi", AnsiStripper.strip("\u001B[1;33m[CHAT: Bulma] hi\u001B[0m"))
        // This string mixes an OSC title ended by BEL, a charset select, a 256-colour SGR and a
        // bare reset "ESC[m".
        assertEquals("HP 10 > ", AnsiStripper.strip("\u001B]0;title\u0007\u001B(BHP \u001B[38;5;196m10\u001B[m > "))
    }

    /**
     * Returns null when the key has no mapping. Otherwise it decodes the encoded bytes as ASCII.
     */
    private fun key(code: Int, app: Boolean) = KeyEncoder.encode(code, app)?.toString(Charsets.US_ASCII)

    @Test
    fun cursorKeysFollowApplicationModeButFunctionKeysDoNot() {
        // Cursor keys use "ESC O" in application mode and "ESC [" otherwise. F1 gives "ESC O P" in
        // both modes, F5 and F11 use tilde codes, and Delete sends 0x7F.
        assertEquals("\u001BOA", key(KeyEvent.KEYCODE_DPAD_UP, true))
        assertEquals("\u001B[A", key(KeyEvent.KEYCODE_DPAD_UP, false))
        assertEquals("\u001BOD", key(KeyEvent.KEYCODE_DPAD_LEFT, true))
        assertEquals("\u001BOP", key(KeyEvent.KEYCODE_F1, false))
        assertEquals("\u001BOP", key(KeyEvent.KEYCODE_F1, true))
        assertEquals("\u001B[15~", key(KeyEvent.KEYCODE_F5, true))
        assertEquals("\u001B[23~", key(KeyEvent.KEYCODE_F11, false))
        assertEquals("\u007F", key(KeyEvent.KEYCODE_DEL, false))
    }

    @Test
    fun unmappedKeyEncodesToNull() {
        assertNull(KeyEncoder.encode(KeyEvent.KEYCODE_A, false))
    }

    private companion object {
        /**
         * These are kept as Ints so that bytes() turns each one into a single byte.
         */
        const val IAC = 255; const val WILL = 251; const val WONT = 252; const val DO = 253
        const val SB = 250; const val SE = 240; const val MSDP = 69; const val VAR = 1; const val VAL = 2
    }
}
