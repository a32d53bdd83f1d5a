/*
 * Applies a spinner's joystick style choice to the left or right joystick, saving it per character
 * and server before updating the view and redrawing.
 */
package com.bravitix.client

import android.view.View
import android.widget.AdapterView

class StyleSelectedListener(
    private val styleOptions: List<JoystickSizeStore.JoystickStyle>,
    private val activity: GameActivity,
    private val session: GameSession,
    private val isLeft: Boolean
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
        val style = styleOptions[position]
        JoystickSizeStore.saveStyle(activity, session.charName, session.host, session.port, isLeft, style)
        val target = if (isLeft) activity.joystickLeft else activity.joystickRight
        target.joystickStyle = style
        // orbStyle is a separate flag kept in step with the style: it is true only for GLOSSY_ORB
        // and false for every other option.
        target.orbStyle = style == JoystickSizeStore.JoystickStyle.GLOSSY_ORB
        target.invalidate()
    }
    override fun onNothingSelected(parent: AdapterView<*>) {}
}
