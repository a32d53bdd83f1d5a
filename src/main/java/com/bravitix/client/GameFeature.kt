package com.bravitix.client

/** MUD-specific parts of the game screen that can be switched on or off per character and server. */
enum class GameFeature { COMBO, VITALS, OPPONENT_BAR }
