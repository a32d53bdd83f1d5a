package com.bravitix.client

import android.os.Handler
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Triggers, aliases, timers.
 *
 * Threading model:
 *   - Trigger and timer commands are dispatched to [executor], staggered by [CMD_STAGGER_MS].
 *   - [currentEpoch] is incremented by [incrementEpoch]. Volatile ensures visibility.
 *     Commands scheduled before an increment carry the old epoch and are skipped when they fire.
 */
class ScriptEngine(
    private val sendFn: (String) -> Unit,
    private val noteFn: (String) -> Unit = {},
    private val getVar: (String) -> String = { "" },
    private val setVar: (String, String) -> Unit = { _, _ -> },
    private val getMsdp: (String) -> String = { "" },
    private val executor: ScheduledExecutorService,
    private val uiHandler: Handler,
    private val onTimerStateChanged: () -> Unit,
) {
    var data: ScriptData = ScriptData()

    /** Active timer futures keyed by timer id. */
    private val timerFutures = ConcurrentHashMap<String, ScheduledFuture<*>>()

    /**
     * The current epoch; each task captures it when scheduled. Any trigger/timer task that fires
     * with a stale epoch is skipped. Volatile so reads on the executor thread
     * see writes from other threads.
     */
    @Volatile private var currentEpoch: Long = 0L

    // Every trigger command already scheduled, and every timer started before this call, sees a
    // changed epoch when it fires and does nothing. Repeating timers stay scheduled but become
    // no-ops.
    fun incrementEpoch() { currentEpoch++ }

    // ── Template substitution ───────────────────────────────────────────────────

    /**
     * Replaces @variable references in [line].
     * @msdp.KEY resolves through [getMsdp]; @name resolves through [getVar].
     */
    private fun substituteVariablesInLine(line: String, vars: Map<String, String>, msdp: Map<String, String>): String {
        var result = line
        // @msdp.KEY is replaced first so the generic @name pass below does not consume "msdp" as a
        // variable name.
        result = Regex("@msdp\\.([A-Za-z_][A-Za-z0-9_]*)").replace(result) { getMsdp(it.groupValues[1]) }
        result = Regex("@([A-Za-z_][A-Za-z0-9_]*)").replace(result) { getVar(it.groupValues[1]) }
        return result
    }

    // ── Expand alias into a list of commands (null if no alias matches) ──────────

    fun expandAlias(cmd: String): List<String>? {
        if (cmd.isBlank()) return null
        val stripped = cmd.trim()
        val lower = stripped.lowercase(Locale.ROOT)
        // The first enabled alias that matches, in list order, wins.
        for (a in data.aliases) {
            if (!a.enabled) continue
            val word = a.alias.trim().lowercase(Locale.ROOT)
            if (word.isEmpty()) continue
            val (matched, args) = when {
                lower == word -> true to emptyList<String>()
                // The space requirement stops alias "n" from matching "north". Args come from the
                // original-case text: "K Orc  Two" gives ["Orc", "Two"].
                lower.startsWith("$word ") -> true to stripped.substring(word.length + 1).trim()
                    .split(Regex("\\s+")).filter { it.isNotEmpty() }
                else -> false to emptyList<String>()
            }
            if (!matched) continue
            val allArgs = args.joinToString(" ")
            // If every command line is blank the result is an empty list, not null, so the input
            // counts as handled.
            val rawLines = a.commands.split("\n").map { it.trim() }.filter { it.isNotEmpty() }
            return rawLines.map { line ->
                val processed = args.foldIndexed(line) { i, acc, arg -> acc.replace("$${i + 1}", arg) }
                processed.replace("$*", allArgs)
            }
        }
        return null
    }

    // ── Triggers: called for every completed server line ────────────────────────

    fun runTriggers(text: String) {
        if (data.triggers.isEmpty()) return
        // Normalize line endings and strip ANSI before matching.
        val normalized = text.replace("\r\n", "\n").replace("\r", "\n")
        val splitLines = normalized.split("\n")
        // Read once per call, so every command scheduled from this text is checked against the
        // same epoch.
        val epochSnapshot = currentEpoch
        for (line in splitLines) {
            val plain = AnsiStripper.strip(line)
            if (plain.isBlank()) continue
            for (t in data.triggers) {
                if (!t.enabled || t.pattern.isBlank()) continue
                val (matched, groups) = if (t.isRegex) {
                    try {
                        val opts = if (t.caseSensitive) emptySet<RegexOption>() else setOf(RegexOption.IGNORE_CASE)
                        // An invalid pattern throws here and counts as no match. Groups exclude
                        // the whole match, so the first capture is groups[0].
                        val mr  = Regex(t.pattern, opts).find(plain)
                        val grp = mr?.groupValues?.drop(1) ?: emptyList<String>()
                        (mr != null) to grp
                    } catch (_: Exception) { false to emptyList<String>() }
                } else {
                    plain.contains(t.pattern, ignoreCase = !t.caseSensitive) to emptyList<String>()
                }
                if (!matched) continue
                t.commands.split("\n").map { it.trim() }.filter { it.isNotEmpty() }
                    .forEachIndexed { i, cmd ->
                        try {
                            // Commands are spaced CMD_STAGGER_MS apart: the third fires 200 ms
                            // after the match. A rejected schedule drops that command silently.
                            executor.schedule({
                                if (epochSnapshot == currentEpoch)
                                    // Variables are read when the command fires, not when the line
                                    // matched.
                                    CommandProcessor.process(cmd, groups, data.variables.associate { it.name to it.value }.toMutableMap(),
                                        emptyMap(), sendFn, noteFn)
                            }, i * CMD_STAGGER_MS, TimeUnit.MILLISECONDS)
                        } catch (_: RejectedExecutionException) {}
                    }
            }
        }
    }

    // ── Timers ──────────────────────────────────────────────────────────────────

    fun isTimerRunning(id: String) = timerFutures.containsKey(id)

    fun startTimer(t: Timer) {
        stopTimer(t.id)
        val cmds = t.commands.split("\n").map { it.trim() }.filter { it.isNotEmpty() }
        // First run comes one full interval after start: 5 s gives 5000 ms.
        val intervalMs = t.intervalSec * 1000L
        val epochSnapshot = currentEpoch
        val task = Runnable {
            if (epochSnapshot != currentEpoch) return@Runnable
            try {
                cmds.forEachIndexed { i, cmd ->
                    executor.schedule({
                        CommandProcessor.process(cmd, emptyList(),
                            data.variables.associate { it.name to it.value }.toMutableMap(), emptyMap(),
                            sendFn, noteFn)
                    }, i * CMD_STAGGER_MS, TimeUnit.MILLISECONDS)
                }
            } catch (_: RejectedExecutionException) {}
        }
        // Any type other than "repeat" fires once. The lock keeps a one-shot from removing its entry
        // before it is stored.
        synchronized(timerFutures) {
            lateinit var f: ScheduledFuture<*>
            f = if (t.type == "repeat") {
                executor.scheduleAtFixedRate(task, intervalMs, intervalMs, TimeUnit.MILLISECONDS)
            } else {
                executor.schedule({
                    task.run()
                    // Removing its own entry, not a later start's, makes isTimerRunning report false
                    // after a one-shot fires.
                    synchronized(timerFutures) { timerFutures.remove(t.id, f) }
                    uiHandler.post { onTimerStateChanged() }
                }, intervalMs, TimeUnit.MILLISECONDS)
            }
            timerFutures[t.id] = f
        }
        uiHandler.post { onTimerStateChanged() }
    }

    fun stopTimer(id: String) {
        // Commands the timer has already queued still run.
        timerFutures.remove(id)?.cancel(false)
        uiHandler.post { onTimerStateChanged() }
    }

    fun stopAllTimers() {
        timerFutures.values.forEach { it.cancel(false) }
        timerFutures.clear()
        uiHandler.post { onTimerStateChanged() }
    }

    companion object {
        private const val CMD_STAGGER_MS = 100L
    }
}
