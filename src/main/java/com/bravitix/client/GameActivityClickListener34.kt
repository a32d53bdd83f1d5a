package com.bravitix.client

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

/**
 * The Ref holder itself is passed, so lambda34 receives whatever the holder contains at click
 * time.
 */
class GameActivityClickListener34(
    val firstText: EditText,
    val secondText: EditText,
    val activity: GameActivity,
    val ref: Ref.ObjectRef<*>,
    val engine: ScriptEngine,
    val layout: LinearLayout,
    val session: GameSession,
    val adapter: VariableAdapter,
) : View.OnClickListener {
    override fun onClick(view: View) {
        GameActivity.lambda34(firstText, secondText, activity, ref, engine, layout, session, adapter, view)
    }
}
