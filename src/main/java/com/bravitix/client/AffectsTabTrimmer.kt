/*
 * Maps a string to itself with leading and trailing whitespace removed.
 */
package com.bravitix.client

class AffectsTabTrimmer internal constructor() : Function1<String, CharSequence> {
    override fun invoke(it: String): CharSequence {
        return it.trim()
    }
}
