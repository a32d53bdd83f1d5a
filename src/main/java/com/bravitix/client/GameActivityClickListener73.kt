package com.bravitix.client

import android.view.View
import android.widget.Button
import android.widget.FrameLayout

/**
 * Same shape as listener 124, with a ScriptEngine in place of the text, sent to lambda73.
 */
class GameActivityClickListener73(
    val button: Button,
    val layout: FrameLayout,
    val activity: GameActivity,
    val engine: ScriptEngine,
    val list: List<*>,
) : View.OnClickListener {
    override fun onClick(view: View) {
        GameActivity.lambda73(button, layout, activity, engine, list, view)
    }
}
