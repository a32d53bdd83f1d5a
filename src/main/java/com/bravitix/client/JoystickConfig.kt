package com.bravitix.client

/** One wheel: off by default, with the eight points at positions 1 to 8. */
data class JoystickConfig(
    val enabled: Boolean = false,
    val points: List<JoystickPoint> = (1..8).map { JoystickPoint(it) }
)

data class JoystickPair(val left: JoystickConfig, val right: JoystickConfig)
