/*
 * Deletes the alias at a list position, then hands saving and refreshing to the activity's shared
 * routine.
 */
package com.bravitix.client

import androidx.recyclerview.widget.RecyclerView

class AliasTabDeleteHandler internal constructor(private val eng: ScriptEngine, private val activity: GameActivity, private val rv: RecyclerView) : Function1<Int, Unit> {
    override fun invoke(pos: Int) {
        eng.data.aliases.removeAt(pos)
        // This runs after removal, so the saved data and refreshed list both exclude it.
        GameActivity.buildAliasTabSaveAndRefresh(activity, eng, rv)
    }
}
