package com.bravitix.client

import android.view.View
import android.widget.Button
import android.widget.FrameLayout

/**
 * Text and list are fixed at construction; each click hands those same references to lambda124.
 */
class GameActivityClickListener124(
    val button: Button,
    val layout: FrameLayout,
    val activity: GameActivity,
    val text: String,
    val list: List<*>,
) : View.OnClickListener {
    override fun onClick(view: View) {
        GameActivity.lambda124(button, layout, activity, text, list, view)
    }
}
