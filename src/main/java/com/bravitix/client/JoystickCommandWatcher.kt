/*
 * Sends each edit of the command field to the activity's point-save scheduler, tagged with the key
 * "command" and the new text. The shared joystick side, pair, point spinner, segment buttons and
 * pending-save references go with it, so the scheduler can work out which point to update.
 */
package com.bravitix.client

import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import android.widget.Spinner
import kotlin.jvm.internal.Ref

/** Command EditText watcher — live edit of the selected point's command. */
class JoystickCommandWatcher internal constructor(private val suppressWatchers: Ref.BooleanRef, private val currentJoystick: Ref.ObjectRef<String>, private val pair: Ref.ObjectRef<JoystickPair>, private val joystickPointSpinner: Spinner, private val segmentButtons: Ref.ObjectRef<List<Button>>, private val pendingSave: Ref.ObjectRef<Runnable?>, private val activity: GameActivity, private val session: GameSession) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable?) {
        // JoystickPointSelectedListener raises this flag while it fills the fields. Text loaded
        // that way therefore schedules no save.
        if (suppressWatchers.element) return
        GameActivity.buildJoystickTabSchedulePointSave(
                currentJoystick, pair,
                joystickPointSpinner, segmentButtons,
                pendingSave, activity, session, "command", s.toString()
        )
    }
}
