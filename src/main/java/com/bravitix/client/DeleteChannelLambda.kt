/*
 * Deletes the custom channel at a list position and clears its popup, notification, log and seen
 * entries, then refreshes the shared adapter and shows a toast.
 */
package com.bravitix.client

import android.widget.Toast
import kotlin.jvm.internal.Ref

internal class DeleteChannelLambda(
    private val session: GameSession,
    private val activity: GameActivity,
    private val adapter: Ref.ObjectRef<CustomChannelAdapter>
) : Function1<Int, Unit> {
    override fun invoke(pos: Int) {
        val ch = session.customChannels[pos]
        session.customChannels.removeAt(pos)
        // These collections key a channel as custom_ plus its name, so ch is read before removeAt
        // to keep that name.
        session.popupChannels.remove("custom_${ch.name}")
        session.notifChannels.remove("custom_${ch.name}")
        session.saveSettings(activity)
        session.channelLogs.remove("custom_${ch.name}")
        session.channelSeen.remove("custom_${ch.name}")
        adapter.element?.notifyDataSetChanged()
        Toast.makeText(activity, "Channel deleted", Toast.LENGTH_SHORT).show()
    }
}
