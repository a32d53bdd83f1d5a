package com.bravitix.client

import kotlin.jvm.internal.Ref

internal class EditChannelLambda(
    private val activity: GameActivity,
    private val adapter: Ref.ObjectRef<CustomChannelAdapter>
) : Function1<CustomChannel, Unit> {
    override fun invoke(ch: CustomChannel) {
        // Opens the edit dialog with the shared adapter, which must already be assigned or the !!
        // throws.
        activity.showEditCustomChannelDialog(ch, adapter.element!!)
    }
}
