package com.bravitix.client

import android.view.View
import android.widget.Button
import android.widget.FrameLayout

/**
 * Stats, room and affects tab clicks. Title and tabs are fixed at construction; each click hands those
 * same references to GameActivity.showMsdpTab.
 */
class MsdpTabListener(
    val button: Button,
    val content: FrameLayout,
    val activity: GameActivity,
    val title: String,
    val tabs: List<*>,
) : View.OnClickListener {
    override fun onClick(view: View) {
        GameActivity.showMsdpTab(button, content, activity, title, tabs, view)
    }
}
