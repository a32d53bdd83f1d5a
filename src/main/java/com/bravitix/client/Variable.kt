/*
 * Immutable name-value pair; building one without an id assigns a random UUID string.
 */
package com.bravitix.client

import java.util.UUID

data class Variable(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val value: String
)
