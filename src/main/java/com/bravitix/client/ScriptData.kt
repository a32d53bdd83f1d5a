package com.bravitix.client

import java.util.concurrent.CopyOnWriteArrayList

data class ScriptData(
    val aliases: MutableList<Alias> = CopyOnWriteArrayList(),
    val triggers: MutableList<Trigger> = CopyOnWriteArrayList(),
    val timers: MutableList<Timer> = CopyOnWriteArrayList(),
    val variables: MutableList<Variable> = CopyOnWriteArrayList()
)
