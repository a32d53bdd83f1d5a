package com.bravitix.client

import android.view.View
import android.widget.Button
import android.widget.FrameLayout

/**
 * Trigger, alias, timer and variable tab clicks, sent to GameActivity.showScriptTab.
 */
class ScriptTabListener(
    val button: Button,
    val content: FrameLayout,
    val activity: GameActivity,
    val engine: ScriptEngine,
    val tabs: List<*>,
) : View.OnClickListener {
    override fun onClick(view: View) {
        GameActivity.showScriptTab(button, content, activity, engine, tabs, view)
    }
}
