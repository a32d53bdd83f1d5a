/*
 * Saves the alias form on click by handing its widgets, the script engine and the clicked view to
 * GameActivity.saveAliasForm.
 */
package com.bravitix.client

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Switch
import androidx.recyclerview.widget.RecyclerView
import kotlin.jvm.internal.Ref

/**
 * editingId is a shared mutable holder, so a save uses whatever id it holds at click time, not at
 * construction.
 */
class AliasFormSaveListener(
    val nameInput: EditText,
    val aliasInput: EditText,
    val activity: GameActivity,
    val editingId: Ref.ObjectRef<*>,
    val engine: ScriptEngine,
    val commandsInput: EditText,
    val enabledSwitch: Switch,
    val form: LinearLayout,
    val recyclerView: RecyclerView,
) : View.OnClickListener {
    override fun onClick(view: View) {
        // The name, alias and commands inputs are all EditText, so a swapped order here would
        // still compile.
        GameActivity.saveAliasForm(nameInput, aliasInput, activity, editingId, engine, commandsInput, enabledSwitch, form, recyclerView, view)
    }
}
