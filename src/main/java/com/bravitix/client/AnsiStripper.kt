package com.bravitix.client

import android.text.SpannableString
import android.text.Spanned
import kotlin.text.Regex

object AnsiStripper {
    private val ALL_ANSI = Regex("")

    fun strip(text: String): String = text.replace(ALL_ANSI, "")

    // No ANSI color stripping — text displays exactly as sent by the server
    fun toSpanned(text: String): Spanned = SpannableString(strip(text))
}
