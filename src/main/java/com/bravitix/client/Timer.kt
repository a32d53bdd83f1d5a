/*
 * Describes a timer entry whose id defaults to a fresh random UUID string.
 */
package com.bravitix.client

import java.util.UUID

data class Timer(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val intervalSec: Int,
    val type: String,
    val commands: String
)
