package com.bravitix.client

import android.text.SpannableString
import android.text.Spanned
import kotlin.text.Regex

object AnsiStripper {
    // CSI (ESC [ params final), OSC (ESC ] text BEL or ESC \) and the other ESC sequences.
    private val ALL_ANSI = Regex("\u001B(?:\\[[0-?]*[ -/]*[@-~]|][^\u0007\u001B]*(?:\u0007|\u001B\\\\)|[ -/]*[0-~])")

    fun strip(text: String): String = text.replace(ALL_ANSI, "")

    fun toSpanned(text: String): Spanned = SpannableString(strip(text))
}
