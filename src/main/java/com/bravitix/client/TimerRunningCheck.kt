/*
 * Answers whether the timer with a given id is running by asking the script engine.
 */
package com.bravitix.client

internal class TimerRunningCheck(
    private val engine: ScriptEngine
) : Function1<String, Boolean> {
    override fun invoke(id: String): Boolean = engine.isTimerRunning(id)
}
