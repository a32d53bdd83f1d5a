/*
 * Classifies one line of text into a channel name by running it through AnsiStripper.strip and
 * trim, then testing the built-in patterns in list order and after them each enabled custom
 * channel. The first match wins, custom hits come back as "custom_" plus the channel name, and
 * null means no channel matched. The deprecated detect always throws.
 */
package com.bravitix.client

import kotlin.text.Regex
import kotlin.text.RegexOption

object ChannelDetector {

    // Ordered list of default channel pattern pairs (name, regex)
    // Order matters: first match wins
    private val defaultPatterns: List<Pair<String, Regex>> = listOf(
        Pair("OOC",     Regex("^\\[OOC:", RegexOption.IGNORE_CASE)),
        Pair("Chat",    Regex("^\\[CHAT:", RegexOption.IGNORE_CASE)),
        Pair("Quest",   Regex("^\\[Quest:", RegexOption.IGNORE_CASE)),
        Pair("Event",   Regex("^\\[EVENT:", RegexOption.IGNORE_CASE)),
        Pair("Raid",    Regex("^\\[RAID:", RegexOption.IGNORE_CASE)),
        Pair("Clan",    Regex("^\\[CLAN:", RegexOption.IGNORE_CASE)),
        Pair("Auction", Regex("^\\[AUCTION:", RegexOption.IGNORE_CASE)),
        Pair("Group",   Regex("^\\w.*tells the group,|^You tell the group,", RegexOption.IGNORE_CASE)),
        Pair("Tell",    Regex("^\\w.*tells you,\\s*'|^You tell \\w", RegexOption.IGNORE_CASE))
    )

    /**
     * Same order as defaultPatterns, so "OOC" is first and "Tell" is last.
     */
    val DEFAULT_CHANNEL_NAMES: List<String> = defaultPatterns.map { it.first }

    /**
     * Exact, case-sensitive lookup by name that returns the regex source text; unknown names,
     * including any "custom_" name, give null.
     */
    fun getPattern(channelName: String): String? =
        defaultPatterns.firstOrNull { it.first == channelName }?.second?.pattern

    fun detectWithCustom(line: String, customChannels: List<CustomChannel>): String? {
        // Trimming lets lines with leading spaces still satisfy the "^" anchors.
        val stripped = AnsiStripper.strip(line).trim()
        // Check built-in patterns first (order matters: first match wins)
        for ((channel, pattern) in defaultPatterns) {
            // containsMatchIn only needs the anchored prefix to fit, and IGNORE_CASE lets "[ooc:
            // hi]" land in "OOC".
            if (pattern.containsMatchIn(stripped)) return channel
        }
        // Then check custom channels - return with "custom_" prefix to identify them
        for (cc in customChannels) {
            // Disabled channels are skipped, and because built-ins run first, a custom pattern
            // that also matches a "[CLAN:" line never wins.
            if (cc.enabled && cc.pattern.containsMatchIn(stripped)) {
                // A custom channel named "Chat" yields "custom_Chat", which stays distinct from
                // the built-in "Chat".
                return "custom_${cc.name}"
            }
        }
        return null
    }

    @Deprecated(
        "Global detect() removed for session isolation. Use detectWithCustom(line, customChannels)",
        ReplaceWith("detectWithCustom(line, customChannels)")
    )
    fun detect(line: String): String? {
        // Always throws, so every caller must pass its own custom channel list to
        // detectWithCustom.
        throw UnsupportedOperationException(
            "Global detect() method removed. " +
            "Use detectWithCustom(line, session.customChannels) for session-isolated channel detection."
        )
    }
}
