/*
 * Opens the timer form to edit an existing timer by handing that timer, the form, the editing id
 * holder, dp, the engine and the list to the tab's form builder.
 */
package com.bravitix.client

import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import kotlin.jvm.internal.Ref

internal class TimerEditLambda(
    private val form: LinearLayout,
    private val editingId: Ref.ObjectRef<String>,
    private val activity: GameActivity,
    private val dp: Float,
    private val engine: ScriptEngine,
    private val rv: RecyclerView
) : Function1<Timer, Unit> {
    override fun invoke(it: Timer) {
        GameActivity.buildTimerTabShowForm(form, editingId, activity, dp, engine, rv, it)
    }
}
