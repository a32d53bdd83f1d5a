/*
 * Loads the selected point's name and command into the edit fields. The left joystick config is
 * used when the current side is "left", and the right one for any other value.
 */
package com.bravitix.client

import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import kotlin.jvm.internal.Ref

/** Point spinner selection listener — updates name/command fields. */
class JoystickPointSelectedListener internal constructor(private val currentJoystick: Ref.ObjectRef<String>, private val pair: Ref.ObjectRef<JoystickPair>, private val suppressWatchers: Ref.BooleanRef, private val joystickNameInput: EditText, private val joystickCommandInput: EditText) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val cfg = if (currentJoystick.element == "left") pair.element.left else pair.element.right
        // A position past the end of the point list leaves both fields unchanged.
        if (position < cfg.points.size) {
            val pt = cfg.points[position]
            // The flag stays raised across both setText calls, so the name and command watchers do
            // not treat the load as a user edit and schedule a save.
            suppressWatchers.element = true
            joystickNameInput.setText(pt.name)
            joystickCommandInput.setText(pt.command)
            suppressWatchers.element = false
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
