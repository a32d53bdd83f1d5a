package com.bravitix.client

import android.util.Log

/** Diagnostic log lines of the network, session and updater layers, written to android.util.Log. */
object DiagnosticLogger {
    fun log(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    fun logException(tag: String, msg: String, e: Throwable) {
        Log.e(tag, msg, e)
    }
}
