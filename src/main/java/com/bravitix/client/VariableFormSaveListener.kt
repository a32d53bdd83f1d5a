package com.bravitix.client

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

/**
 * Save of the variable form. The Ref holder itself is passed, so GameActivity.saveVariableForm receives
 * whatever the holder contains at click time.
 */
class VariableFormSaveListener(
    val nameInput: EditText,
    val valueInput: EditText,
    val activity: GameActivity,
    val editingId: Ref.ObjectRef<*>,
    val engine: ScriptEngine,
    val form: LinearLayout,
    val session: GameSession,
    val adapter: VariableAdapter,
) : View.OnClickListener {
    override fun onClick(view: View) {
        GameActivity.saveVariableForm(nameInput, valueInput, activity, editingId, engine, form, session, adapter, view)
    }
}
