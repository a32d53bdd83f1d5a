/*
 * Applies an auto-wish spinner choice to the session: stores the wish, stops or starts the
 * checker, and saves settings.
 */
package com.bravitix.client

import android.view.View
import android.widget.AdapterView
import kotlin.jvm.internal.Ref

class AutoWishSelectedListener internal constructor(private val ignoreInitial: Ref.BooleanRef, private val session: GameSession, private val activity: GameActivity) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // While the shared flag is set, selections are ignored.
        if (ignoreInitial.element) return
        // Spinner positions must follow the enum's declaration order.
        session.autoWishSelection = DragonballWish.values()[position]
        if (session.autoWishSelection == DragonballWish.DISABLED)
            session.stopAutoWishChecker() else session.startAutoWishChecker()
        session.saveSettings(activity)
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
