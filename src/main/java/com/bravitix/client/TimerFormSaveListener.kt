/*
 * Saves the timer form on click by passing its name, interval and commands inputs, the repeat
 * radio button, the shared editing-id holder and the script engine to GameActivity.saveTimerForm.
 */
package com.bravitix.client

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import androidx.recyclerview.widget.RecyclerView
import kotlin.jvm.internal.Ref

class TimerFormSaveListener(
    val nameInput: EditText,
    val intervalInput: EditText,
    val repeatButton: RadioButton,
    val activity: GameActivity,
    val editingId: Ref.ObjectRef<*>,
    val engine: ScriptEngine,
    val commandsInput: EditText,
    val form: LinearLayout,
    val recyclerView: RecyclerView,
) : View.OnClickListener {
    override fun onClick(view: View) {
        // The RadioButton itself is passed rather than a captured Boolean, so no checked state is
        // fixed when the listener is built.
        GameActivity.saveTimerForm(nameInput, intervalInput, repeatButton, activity, editingId, engine, commandsInput, form, recyclerView, view)
    }
}
