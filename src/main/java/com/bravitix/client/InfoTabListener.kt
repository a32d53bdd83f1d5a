package com.bravitix.client

import android.view.View
import android.widget.Button
import android.widget.FrameLayout

/**
 * Both lists are List<*>, so swapping them still compiles; tabs goes second and channelNames
 * sixth.
 */
class InfoTabListener(
    val button: Button,
    val tabs: List<*>,
    val activity: GameActivity,
    val dp: Float,
    val session: GameSession,
    val channelNames: List<*>,
    val content: FrameLayout,
) : View.OnClickListener {
    override fun onClick(view: View) {
        GameActivity.showInfoTab(button, tabs, activity, dp, session, channelNames, content, view)
    }
}
