/*
 * Sends each edit of the name field to the same point-save scheduler as the command watcher,
 * tagged with the key "name". It shares the side, pair, spinner, button and pending-save
 * references, so a rename targets whichever point the spinner currently selects.
 */
package com.bravitix.client

import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import android.widget.Spinner
import kotlin.jvm.internal.Ref

/** Name EditText watcher — live rename of the selected point. */
class JoystickNameWatcher internal constructor(private val suppressWatchers: Ref.BooleanRef, private val currentJoystick: Ref.ObjectRef<String>, private val pair: Ref.ObjectRef<JoystickPair>, private val joystickPointSpinner: Spinner, private val segmentButtons: Ref.ObjectRef<List<Button>>, private val pendingSave: Ref.ObjectRef<Runnable?>, private val activity: GameActivity, private val session: GameSession) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable?) {
        // Skipped while JoystickPointSelectedListener fills the fields, so selecting a point does
        // not count as a rename.
        if (suppressWatchers.element) return
        GameActivity.buildJoystickTabSchedulePointSave(
                currentJoystick, pair,
                joystickPointSpinner, segmentButtons,
                pendingSave, activity, session, "name", s.toString()
        )
    }
}
