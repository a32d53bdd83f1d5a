package com.bravitix.client

import android.view.View
import android.widget.Button
import android.widget.FrameLayout

/**
 * Both lists are List<*>, so swapping them still compiles; firstList goes second and secondList
 * sixth.
 */
class GameActivityClickListener130(
    val button: Button,
    val firstList: List<*>,
    val activity: GameActivity,
    val value: Float,
    val session: GameSession,
    val secondList: List<*>,
    val layout: FrameLayout,
) : View.OnClickListener {
    override fun onClick(view: View) {
        GameActivity.lambda130(button, firstList, activity, value, session, secondList, layout, view)
    }
}
