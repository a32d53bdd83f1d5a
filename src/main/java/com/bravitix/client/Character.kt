package com.bravitix.client

/**
 * The host and port defaults here must match the fallbacks in CharacterStore.load.
 */
data class Character(
    val name: String,
    val password: String,
    val host: String = "game.example",
    val port: Int = 8500,
    val mudName: String = ""  // Optional label shown next to the character name
)
