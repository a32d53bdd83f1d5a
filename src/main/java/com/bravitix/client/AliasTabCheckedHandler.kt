/*
 * Toggles an alias's enabled flag by swapping in an updated copy at that position, then saves
 * script data; with no active session the change stays unsaved.
 */
package com.bravitix.client

class AliasTabCheckedHandler internal constructor(private val eng: ScriptEngine, private val activity: GameActivity) : Function2<Int, Boolean, Unit> {
    override fun invoke(pos: Int, checked: Boolean) {
        eng.data.aliases[pos] = eng.data.aliases[pos].copy(enabled = checked)
        // save
        SessionManager.getActiveSession()?.let { s -> ScriptStore.save(activity, s.charName, eng.data, s.persistenceKeySuffix()) }
    }
}
