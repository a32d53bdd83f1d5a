/*
 * Opens the alias edit form for a picked alias, passing the form, the shared editing-id reference,
 * the engine and the list to the activity's form builder.
 */
package com.bravitix.client

import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import kotlin.jvm.internal.Ref

class AliasTabSelectHandler internal constructor(private val form: LinearLayout, private val editingId: Ref.ObjectRef<String?>, private val activity: GameActivity, private val eng: ScriptEngine, private val rv: RecyclerView) : Function1<Alias, Unit> {
    override fun invoke(it: Alias) {
        GameActivity.buildAliasTabShowForm(form, editingId, activity, eng, rv, it)
    }
}
