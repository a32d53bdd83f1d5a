/*
 * Immutable alias record; the id defaults to a fresh random UUID string.
 */
package com.bravitix.client

import java.util.UUID

data class Alias(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val alias: String,
    val commands: String,
    val enabled: Boolean
)
