/*
 * Carries one process call's text, MSDP variables and replies to send back.
 */
package com.bravitix.client

data class TelnetResult(
    val text: String,
    val msdp: Map<String, String>,
    val responses: List<ByteArray>
)
