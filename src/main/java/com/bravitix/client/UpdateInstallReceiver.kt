package com.bravitix.client

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Receives the tap on the "update ready" notification and starts the install of the cached update. */
class UpdateInstallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == "com.bravitix.client.ACTION_INSTALL_UPDATE") AppUpdater.installCachedUpdate(context)
    }
}
