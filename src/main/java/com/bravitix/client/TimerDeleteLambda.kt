/*
 * Deletes the timer at a list position, stopping it first if it is running, then saves and
 * refreshes the timer tab.
 */
package com.bravitix.client

import androidx.recyclerview.widget.RecyclerView

internal class TimerDeleteLambda(
    private val engine: ScriptEngine,
    private val activity: GameActivity,
    private val rv: RecyclerView
) : Function1<Int, Unit> {
    override fun invoke(pos: Int) {
        val t = engine.data.timers[pos]
        // t is read before removeAt so its id is still available for the running check and the
        // stop.
        if (engine.isTimerRunning(t.id)) engine.stopTimer(t.id)
        engine.data.timers.removeAt(pos)
        GameActivity.buildTimerTabSaveAndRefresh(activity, engine, rv)
    }
}
