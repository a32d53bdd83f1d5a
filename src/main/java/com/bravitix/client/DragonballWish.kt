package com.bravitix.client

/** Wishes the auto-wish checker can make; the spinner lists them in this order. */
enum class DragonballWish { DISABLED, ZENNI, POWER, IMMORTALITY }
