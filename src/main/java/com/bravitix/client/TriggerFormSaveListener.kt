/*
 * Saves the trigger form on click, passing the name, pattern and commands inputs, the enabled,
 * case-sensitive and regex switches, the editing-id holder and the engine to
 * GameActivity.saveTriggerForm.
 */
package com.bravitix.client

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Switch
import androidx.recyclerview.widget.RecyclerView
import kotlin.jvm.internal.Ref

class TriggerFormSaveListener(
    val nameInput: EditText,
    val patternInput: EditText,
    val activity: GameActivity,
    val editingId: Ref.ObjectRef<*>,
    val engine: ScriptEngine,
    val commandsInput: EditText,
    val enabledSwitch: Switch,
    val caseSensitiveSwitch: Switch,
    val regexSwitch: Switch,
    val form: LinearLayout,
    val recyclerView: RecyclerView,
) : View.OnClickListener {
    override fun onClick(view: View) {
        // Three Switch and three EditText arguments share types, so a swapped order here would
        // still compile yet mix up the trigger's settings.
        GameActivity.saveTriggerForm(nameInput, patternInput, activity, editingId, engine, commandsInput, enabledSwitch, caseSensitiveSwitch, regexSwitch, form, recyclerView, view)
    }
}
