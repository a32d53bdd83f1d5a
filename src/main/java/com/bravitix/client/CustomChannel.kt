/*
 * Holds one user-defined chat channel whose regex source is compiled case-insensitively on first
 * use and cached, with isValid reporting whether it compiles.
 */
package com.bravitix.client

import java.util.UUID

// Custom chat channels
data class CustomChannel(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val patternString: String,  // Regex pattern for matching
    val createdAt: Long = System.currentTimeMillis(),
    val enabled: Boolean = true
) {
    @Transient
    private var _pattern: Regex? = null
    
    val pattern: Regex
        get() {
            // An invalid patternString makes this throw; isValid catches that.
            if (_pattern == null) {
                _pattern = Regex(patternString, RegexOption.IGNORE_CASE)
            }
            return _pattern!!
        }
    
    // Check if the pattern compiles
    fun isValid(): Boolean = try { pattern; true } catch (e: Exception) { false }
}
