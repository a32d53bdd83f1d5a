/*
 * Starts or stops a timer depending on whether the engine reports it running, then redraws the
 * whole list so the new state shows.
 */
package com.bravitix.client

import androidx.recyclerview.widget.RecyclerView

internal class TimerToggleLambda(
    private val engine: ScriptEngine,
    private val rv: RecyclerView
) : Function1<Timer, Unit> {
    override fun invoke(t: Timer) {
        if (engine.isTimerRunning(t.id)) engine.stopTimer(t.id) else engine.startTimer(t)
        rv.adapter?.notifyDataSetChanged()
    }
}
