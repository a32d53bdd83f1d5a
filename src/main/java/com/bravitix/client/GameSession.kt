package com.bravitix.client

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.termux.terminal.TerminalEmulator
import com.termux.terminal.TerminalOutput
import com.termux.terminal.TerminalSessionClient
import java.util.Calendar
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

class GameSession(
    val charName: String,
    val charPassword: String,
    val host: String = "mud.example",
    val port: Int = 8500,
    val mudName: String = "",
    private val mainHandler: Handler = Handler(Looper.getMainLooper())
) {

    val connection = MudConnection(host, port, mainHandler,
        onConnected = { handleConnected() },
        onDisconnected = { handleDisconnected() },
        onText = { handleText(it) },
        onMsdp = { handleMsdp(it) }
    )
    var autoLoginDone = false
    var scriptsLoaded = false
    var settingsLoaded = false

    @Volatile private var reconnectFuture: java.util.concurrent.ScheduledFuture<*>? = null
    @Volatile private var reconnectTickerFuture: java.util.concurrent.ScheduledFuture<*>? = null
    private var reconnectAttempt = 0
    private val MAX_RECONNECT_ATTEMPTS = 12
    private var nextReconnectTimeMs = 0L
    var userDisconnected = false
    @Volatile private var reconnectScheduled = false  // Prevent multiple concurrent reconnect schedules

    // (host,port) suffix for persisted settings keys
    fun persistenceKeySuffix() = "${host}_${port}"

    // Returns true if the given feature is enabled for this MUD.
    fun isFeatureEnabled(f: GameFeature) = f in enabledFeatures

    /** Last prompt line captured while gagPrompt is on; empty otherwise. */
    var currentPrompt = ""
    /** The gagged prompt with the line break before it, until the next text shows it was a prompt. */
    private var heldTail = ""

    /** MUD-specific features currently enabled (reloaded on settings load). */
    var enabledFeatures: Set<GameFeature> = mutableSetOf()

    @Volatile var uiListener: SessionUiListener? = null
    var popupChannels: MutableSet<String> = mutableSetOf("Tell")
    var notifChannels: MutableSet<String> = mutableSetOf("Tell")
    var popupFadeSeconds: Int = 5
    var gagPrompt: Boolean = false
    val customChannels: MutableList<CustomChannel> = Collections.synchronizedList(mutableListOf())
    var sessionIndex = -1
    var autoWishSelection = DragonballWish.DISABLED
    @Volatile private var autoWishFuture: java.util.concurrent.ScheduledFuture<*>? = null

    // Text rendering
    private lateinit var terminalOutput: TerminalOutput
    private lateinit var terminalSessionClient: TerminalSessionClient
    private lateinit var lineAccumulator: LineAccumulator
    val emulatorLock = Any()
    val emulator: TerminalEmulator
    val msdp: MutableMap<String, String> = ConcurrentHashMap()
    val channelLogs: MutableMap<String, MutableList<String>> = ConcurrentHashMap()
    val channelSeen: MutableMap<String, Int> = ConcurrentHashMap()

    // Command history for arrow-key navigation
    private val commandHistory = ArrayDeque<String>()
    private var historyIndex = -1  // -1 = not currently navigating history
    private val MAX_HISTORY = 100  // keep last 100 commands

    /**
     * Single thread: every scheduled task here runs one at a time in submit order. Daemon so it
     * never keeps the process alive.
     */
    internal val scriptExecutor: java.util.concurrent.ScheduledExecutorService =
        java.util.concurrent.Executors.newSingleThreadScheduledExecutor { r ->
            Thread(r, "script-$charName").also { it.isDaemon = true }
        }

    val scriptEngine: ScriptEngine
    @Volatile internal var isActive = true

    @Volatile private var sessionEpoch = 0L
    fun getCurrentEpoch() = sessionEpoch

    init {
        // Create terminal output that forwards data to MUD connection
        terminalOutput = object : TerminalOutput() {
            override fun write(data: ByteArray, offset: Int, count: Int) {
                // Bytes the emulator writes back are forwarded to the server; only the
                // offset..offset+count slice is sent.
                connection.send(data.copyOfRange(offset, offset + count))
            }
            override fun titleChanged(oldTitle: String?, newTitle: String?) {}
            override fun onCopyTextToClipboard(text: String?) {}
            override fun onPasteTextFromClipboard() {}
            override fun onBell() {}
            override fun onColorsChanged() {}
        }

        // No-op session client; the emulator is fed directly from the MUD connection
        terminalSessionClient = object : TerminalSessionClient {
            override fun onTextChanged(changedSession: Any) {}
            override fun onTitleChanged(changedSession: Any) {}
            override fun onSessionFinished(finishedSession: Any) {}
            override fun onCopyTextToClipboard(session: Any, text: String?) {}
            override fun onPasteTextFromClipboard(session: Any?) {}
            override fun onBell(session: Any) {}
            override fun onColorsChanged(session: Any) {}
            override fun onTerminalCursorStateChange(state: Boolean) {}
            override fun setTerminalShellPid(session: Any, pid: Int) {}
            override fun getTerminalCursorStyle(): Int? = null
            override fun logError(tag: String?, message: String?) {}
            override fun logWarn(tag: String?, message: String?) {}
            override fun logInfo(tag: String?, message: String?) {}
            override fun logDebug(tag: String?, message: String?) {}
            override fun logVerbose(tag: String?, message: String?) {}
            override fun logStackTraceWithMessage(tag: String?, message: String?, e: Exception?) {}
            override fun logStackTrace(tag: String?, e: Exception?) {}
        }

        lineAccumulator = LineAccumulator { line ->
            handleTextSideEffects(line)
        }

        // 80x24 emulator with a 5000-row transcript
        emulator = TerminalEmulator(terminalOutput, 80, 24, 1, 1, 5000, terminalSessionClient)

        scriptEngine = ScriptEngine(
            sendFn = { cmd -> if (isActive) connection.send(cmd.toByteArray(Charsets.UTF_8)) },
            noteFn = { note -> mainHandler.post { uiListener?.onNoteReceived("$note\r\n") } },
            executor = scriptExecutor,
            uiHandler = mainHandler,
            onTimerStateChanged = {
                uiListener?.onTimerStateChanged()
            }
        )
    }

    /**
     * Example: "a\r\nb\r\n> " splits into ["a", "b", "> "], so partialLine is "> " and
     * completeText is "a\nb". Text ending in a newline leaves partialLine empty, so no prompt is
     * captured. A gagged prompt was one only if the next text starts on a new line; otherwise it
     * was the start of a line cut off by the read, and goes on with the next text.
     */
    private fun handleText(text: String) {
        val held = heldTail
        heldTail = ""
        val fullText = if (text.startsWith("\n") || text.startsWith("\r")) text else held + text
        // Split into lines; last element is the unfinished prompt/partial buffer
        val allLines = fullText.split("\r\n", "\n")
        val partialLine = if (allLines.isNotEmpty()) allLines.last() else ""
        val completeText = if (allLines.size > 1) allLines.dropLast(1).joinToString("\n") else ""

        val textForEmulator: String
        val promptGagged = gagPrompt && partialLine.isNotEmpty()
        if (promptGagged) {
            // Prompt is kept in currentPrompt instead of going to the terminal.
            currentPrompt = partialLine
            textForEmulator = completeText
            heldTail = (if (allLines.size > 1) "\n" else "") + partialLine
        } else {
            currentPrompt = ""
            textForEmulator = fullText
        }

        // Normalize line endings to \r\n so every line starts at column 1.
        val escaped = textForEmulator.replace("\r\n", "\n").replace("\n", "\r\n")
        val bytes = escaped.toByteArray(Charsets.UTF_8)
        // Both paths append under emulatorLock: appends queued while detached may still be running
        // on the script thread once a UI attaches.
        if (uiListener != null) {
            // UI attached: append directly and notify the listener.
            synchronized(emulatorLock) { emulator.append(bytes, bytes.size) }
            uiListener?.onPromptUpdated(currentPrompt)
            if (textForEmulator.isNotEmpty()) {
                val posted = mainHandler.post { uiListener?.onLine(textForEmulator) }
                if (!posted) DiagnosticLogger.log("Session[$charName]", "⚠️ Handler post failed (queue full?)")
            }
        } else {
            // No UI attached: append on the script thread under the emulator lock.
            try {
                scriptExecutor.execute {
                    synchronized(emulatorLock) { emulator.append(bytes, bytes.size) }
                }
            } catch (e: java.util.concurrent.RejectedExecutionException) {
                DiagnosticLogger.log("Session[$charName]", "⚠️ Script executor rejected task (queue full?)")
            }
        }

        // Triggers and channel detection run on the single script thread, so they stay ordered
        // with timers, auto-login and reconnect tasks.
        try {
            scriptExecutor.execute {
                lineAccumulator.append(textForEmulator)
                // completeText has no final newline, but its last line ended before the prompt.
                if (promptGagged) lineAccumulator.flush()
            }
        } catch (e: java.util.concurrent.RejectedExecutionException) {
            // Executor is shutting down, drop this text
        }
    }

    /** Runs triggers and detects channels for each line received by the lineAccumulator. */
    private fun handleTextSideEffects(line: String) {
        scriptEngine.runTriggers(line)

        val stripped = AnsiStripper.strip(line).trim()
        if (stripped.isEmpty()) return

        val customSnapshot = synchronized(customChannels) { customChannels.toList() }
        val detectedChannel = ChannelDetector.detectWithCustom(stripped, customSnapshot) ?: return

        // Build timestamped entry and append to channel log
        val now = Calendar.getInstance()
        // Example: 9:05 formats as "09:05".
        val ts = "%02d:%02d".format(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE))
        val entry = "$ts $stripped"
        // Only channels registered by loadSettings have a log; a detected channel without one is
        // neither logged, posted nor notified.
        val log = channelLogs[detectedChannel] ?: return
        synchronized(log) {
            log.add(entry)
            // Keeps at most 300 entries per channel, dropping the oldest.
            if (log.size > 300) log.removeAt(0)
        }
        mainHandler.post { uiListener?.onChannelMessage(detectedChannel, entry) }

        if (detectedChannel in notifChannels) {
            // Prefers the MSDP-reported name, falling back to charName when it is missing or
            // empty.
            val name = (msdp["CHARACTER_NAME"]?.takeIf { it.isNotEmpty() } ?: charName)
            mainHandler.post { NotificationManager.sendChannelNotification(sessionIndex, name, detectedChannel, stripped) }
        }
    }

    private fun handleMsdp(data: Map<String, String>) {
        // Merges: keys absent from this update keep their previous values.
        msdp.putAll(data)
        data["REPORTABLE_VARIABLES"]?.let { vars ->
            try { scriptExecutor.execute { connection.requestMsdpVariables(vars) } } catch (_: java.util.concurrent.RejectedExecutionException) {}
        }
        uiListener?.onMsdp(data)
    }

    /**
     * Timers stop and the epoch moves on, but the connection and any pending reconnect keep
     * running.
     */
    fun detach() {
        sessionEpoch++
        isActive = false
        scriptEngine.incrementEpoch()
        scriptEngine.stopAllTimers()
        // Reconnect stays scheduled while detached
    }

    fun attach() { isActive = true }  // Epoch increments on detach, connections survive

    private fun handleConnected() {
        DiagnosticLogger.log("Session[$charName]", "✅ Connected callback fired")
        // A successful connect ends the backoff chain and resets the attempt count.
        cancelReconnect()
        // Auto-login needs both name and password; autoLoginDone is cleared before each reconnect
        // attempt so it runs again after reconnecting.
        if (!autoLoginDone && charName.isNotEmpty() && charPassword.isNotEmpty()) {
            autoLoginDone = true
            try {
                // Name at 500ms and password at 1000ms; the single script thread keeps them in
                // that order.
                scriptExecutor.schedule({
                    connection.send("$charName\r\n".toByteArray(Charsets.UTF_8))
                }, 500, java.util.concurrent.TimeUnit.MILLISECONDS)
                scriptExecutor.schedule({
                    connection.send("$charPassword\r\n".toByteArray(Charsets.UTF_8))
                }, 1000, java.util.concurrent.TimeUnit.MILLISECONDS)
            } catch (e: java.util.concurrent.RejectedExecutionException) {
                // Executor is shutting down, skip auto-login
            }
        }
        uiListener?.onConnected()
        NotificationManager.sendConnectionStatusNotification()
    }

    private fun handleDisconnected() {
        DiagnosticLogger.log("Session[$charName]", "❌ Disconnected callback fired, userDisconnected=$userDisconnected")
        // destroy() sets userDisconnected before disconnecting, so a deliberate close does not
        // start reconnecting.
        if (!userDisconnected) {
            DiagnosticLogger.log("Session[$charName]", "Scheduling reconnect...")
            scheduleReconnect()
        }
        uiListener?.onDisconnected()
        NotificationManager.sendConnectionStatusNotification()
    }

    fun send(text: String) = connection.send(text.toByteArray(Charsets.UTF_8))

    fun loadScripts(ctx: Context) {
        if (!scriptsLoaded) {
            scriptEngine.data = ScriptStore.load(ctx, charName, persistenceKeySuffix())
            scriptsLoaded = true
        }
    }

    fun loadSettings(ctx: Context) {
        if (settingsLoaded) return
        customChannels.clear()
        customChannels.addAll(ChannelStore.load(ctx, charName, persistenceKeySuffix()))
        // Custom channel logs are keyed "custom_" + name. putIfAbsent keeps logs already collected
        // for existing channels.
        for (ch in ChannelDetector.DEFAULT_CHANNEL_NAMES + customChannels.map { "custom_" + it.name }) {
            channelLogs.putIfAbsent(ch, java.util.Collections.synchronizedList(mutableListOf()))
            channelSeen.putIfAbsent(ch, 0)
        }
        val prefs = ctx.getSharedPreferences("ck_prefs", Context.MODE_PRIVATE)
        val suffix = persistenceKeySuffix()
        // Falls back to the older key without the host/port suffix, then to "Tell".
        val popupRaw = prefs.getString("popup_channels_${charName}_$suffix", null)
            ?: prefs.getString("popup_channels_$charName", "Tell") ?: "Tell"
        // Example: "Tell, Gossip,,Say" becomes {"Tell", "Gossip", "Say"}.
        popupChannels = popupRaw.split(",").map { it.trim() }.filter { it.isNotEmpty() }.toMutableSet()
        popupFadeSeconds = prefs.getInt("popup_fade_seconds_${charName}_$suffix", prefs.getInt("popup_fade_seconds_$charName", 5))
        val notifRaw = prefs.getString("notif_channels_${charName}_$suffix", null)
            ?: prefs.getString("notif_channels_$charName", "Tell") ?: "Tell"
        notifChannels = notifRaw.split(",").map { it.trim() }.filter { it.isNotEmpty() }.toMutableSet()
        gagPrompt = prefs.getBoolean("gag_prompt_${charName}_$suffix", prefs.getBoolean("gag_prompt_$charName", false))
        enabledFeatures = FeatureStore.load(ctx, charName, host, port).toMutableSet()
        autoWishSelection = DragonballWish.values().firstOrNull { it.name == prefs.getString("auto_wish_${charName}_$suffix", null) }
            ?: DragonballWish.DISABLED
        if (autoWishSelection != DragonballWish.DISABLED) startAutoWishChecker()
        settingsLoaded = true
    }

    fun saveSettings(ctx: Context) {
        ChannelStore.save(ctx, charName, customChannels, persistenceKeySuffix())
        // Only the suffixed keys are written; the unsuffixed keys are read as fallbacks only.
        ctx.getSharedPreferences("ck_prefs", Context.MODE_PRIVATE).edit()
            .putString("popup_channels_${charName}_${persistenceKeySuffix()}", popupChannels.joinToString(","))
            .putInt("popup_fade_seconds_${charName}_${persistenceKeySuffix()}", popupFadeSeconds)
            .putString("notif_channels_${charName}_${persistenceKeySuffix()}", notifChannels.joinToString(","))
            .putBoolean("gag_prompt_${charName}_${persistenceKeySuffix()}", gagPrompt)
            .putString("auto_wish_${charName}_${persistenceKeySuffix()}", autoWishSelection.name)
            .apply()
        FeatureStore.save(ctx, charName, host, port, enabledFeatures)
    }


    /**
     * Checks MSDP HAS_ALL_DRAGONBALLS on the script thread and sends the chosen wish once each time
     * it turns to 1.
     */
    fun startAutoWishChecker() {
        stopAutoWishChecker()
        var wished = msdp["HAS_ALL_DRAGONBALLS"] == "1"
        try {
            autoWishFuture = scriptExecutor.scheduleWithFixedDelay({
                val hasAll = msdp["HAS_ALL_DRAGONBALLS"] == "1"
                if (hasAll && !wished && autoWishSelection != DragonballWish.DISABLED) {
                    send("wish ${autoWishSelection.name.lowercase()}\r\n")
                }
                wished = hasAll
            }, 500, 500, java.util.concurrent.TimeUnit.MILLISECONDS)
        } catch (_: java.util.concurrent.RejectedExecutionException) {}
    }

    fun stopAutoWishChecker() {
        autoWishFuture?.cancel(false)
        autoWishFuture = null
    }

    fun sendNaws(cols: Int, rows: Int) = connection.sendNaws(cols, rows)

    fun destroy() {
        isActive = false
        uiListener = null
        // Must be set before connection.disconnect() so handleDisconnected skips
        // scheduleReconnect.
        userDisconnected = true  // Prevent auto-reconnect on manual disconnect
        cancelReconnect()
        scriptEngine.stopAllTimers()
        // Later schedule/execute calls throw RejectedExecutionException, which the callers catch
        // and ignore.
        scriptExecutor.shutdownNow()  // Force terminate all scheduled tasks
        connection.disconnect()
    }

    private fun scheduleReconnect() {
        // Prevent multiple concurrent reconnect attempts
        if (reconnectScheduled) {
            DiagnosticLogger.log("Session[$charName]", "Reconnect already scheduled, skipping")
            return
        }

        DiagnosticLogger.log("Session[$charName]", "🔄 Starting reconnect sequence...")
        cancelReconnect()
        // Set after cancelReconnect, which clears it: the failed attempts' own disconnects must not
        // start the sequence over.
        reconnectScheduled = true
        reconnectAttempt = 0
        scheduleNextAttempt()
    }

    private fun scheduleNextAttempt() {
        if (reconnectAttempt >= MAX_RECONNECT_ATTEMPTS) {
            DiagnosticLogger.log("Session[$charName]", "❌ Max reconnect attempts ($MAX_RECONNECT_ATTEMPTS) reached, giving up")
            return
        }
        // 5s, 10s, 15s ... up to 60s per attempt
        val delaySeconds = (reconnectAttempt + 1) * 5L
        val delayMs = delaySeconds * 1000L
        nextReconnectTimeMs = System.currentTimeMillis() + delayMs
        DiagnosticLogger.log("Session[$charName]", "📌 Reconnect attempt ${reconnectAttempt + 1} scheduled in ${delayMs}ms")

        try {
            reconnectFuture = scriptExecutor.schedule({
                // Runs on the script thread; the next attempt is scheduled right after connect()
                // is called, and the chain stops only via cancelReconnect or the attempt limit.
                reconnectAttempt++
                autoLoginDone = false
                DiagnosticLogger.log("Session[$charName]", "🔌 Attempting to reconnect (attempt $reconnectAttempt)...")
                connection.connect()
                scheduleNextAttempt()
            }, delayMs, java.util.concurrent.TimeUnit.MILLISECONDS)
        } catch (e: java.util.concurrent.RejectedExecutionException) {
            // Executor is shutting down, skip scheduling
            reconnectFuture = null
        }
        // The ticker keeps posting after the final attempt; updateReconnectStatus then reports
        // null because the future is done.
        startReconnectTicker()
        mainHandler.post { updateReconnectStatus() }
    }

    private fun startReconnectTicker() {
        // Only one ticker runs at a time.
        reconnectTickerFuture?.cancel(false)

        DiagnosticLogger.log("Session[$charName]", "⏱️ Starting reconnect ticker (1 post/sec)")
        try {
            reconnectTickerFuture = scriptExecutor.scheduleAtFixedRate({
                mainHandler.post { updateReconnectStatus() }
            }, 1000, 1000, java.util.concurrent.TimeUnit.MILLISECONDS)
        } catch (e: java.util.concurrent.RejectedExecutionException) {
            // Executor is shutting down, skip ticker
            reconnectTickerFuture = null
        }
    }

    fun cancelReconnect() {
        reconnectScheduled = false
        val hadReconnect = reconnectFuture != null || reconnectTickerFuture != null

        // cancel(false) does not interrupt an attempt that is already running.
        reconnectFuture?.cancel(false)
        reconnectFuture = null

        reconnectTickerFuture?.cancel(false)
        reconnectTickerFuture = null

        reconnectAttempt = 0

        if (hadReconnect) {
            DiagnosticLogger.log("Session[$charName]", "✅ Reconnect cancelled")
        }
        mainHandler.post { updateReconnectStatus() }
    }

    private fun updateReconnectStatus() {
        val remaining = reconnectFuture?.let { fut ->
            if (fut.isDone || fut.isCancelled) null
            else ((nextReconnectTimeMs - System.currentTimeMillis()) / 1000).coerceAtLeast(0).toInt()
        }
        uiListener?.onReconnectStatus(remaining)
    }

    /**
     * Add a command to history.
     */
    fun addCommandToHistory(command: String) {
        val trimmed = command.trim()
        if (trimmed.isEmpty()) return

        // Remove if already present (move to front)
        commandHistory.remove(trimmed)

        // Add to front
        commandHistory.addFirst(trimmed)

        // Keep only MAX_HISTORY commands
        while (commandHistory.size > MAX_HISTORY) {
            commandHistory.removeLast()
        }

        historyIndex = -1  // Reset navigation
    }

    /**
     * Get previous command from history (Up arrow).
     * Returns null if already at the oldest command or no history.
     */
    fun getHistoryUp(): String? {
        if (commandHistory.isEmpty()) return null

        // Up from the non-navigating state (-1) starts at the newest entry.
        val nextIdx = if (historyIndex < 0) 0 else historyIndex + 1
        if (nextIdx >= commandHistory.size) return null  // At oldest

        historyIndex = nextIdx
        return commandHistory.getOrNull(historyIndex)
    }

    /**
     * Get next command from history (Down arrow).
     * Returns empty string if going past newest.
     */
    fun getHistoryDown(): String {
        if (historyIndex < 0) return ""  // Not in history mode, return empty

        val nextIdx = historyIndex - 1
        // Down from index 0 leaves navigation and yields "" for an empty input line.
        historyIndex = if (nextIdx < 0) -1 else nextIdx

        return if (historyIndex < 0) "" else (commandHistory.getOrNull(historyIndex) ?: "")
    }

    /**
     * Reset history index to -1 (stop navigation).
     */
    fun resetHistoryIndex() {
        historyIndex = -1
    }

}
