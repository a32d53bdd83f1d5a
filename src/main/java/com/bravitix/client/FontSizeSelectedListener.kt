/*
 * Applies a spinner's font size choice to the left or right joystick by saving it per character,
 * host and port, then setting it on the view and redrawing.
 */
package com.bravitix.client

import android.view.View
import android.widget.AdapterView

class FontSizeSelectedListener(
    private val fontSizeOptions: List<Int>,
    private val activity: GameActivity,
    private val session: GameSession,
    private val isLeft: Boolean
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
        // The position indexes fontSizeOptions directly, so the list must match the spinner's
        // items in order.
        val fontSize = fontSizeOptions[position].toFloat()
        JoystickSizeStore.saveFontSize(activity, session.charName, session.host, session.port, isLeft, fontSize)
        val target = if (isLeft) activity.joystickLeft else activity.joystickRight
        target.textFontSize = fontSize
        target.invalidate()
    }
    override fun onNothingSelected(parent: AdapterView<*>) {}
}
