package com.bravitix.client

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * The game screen of the active session: terminal, command line, MSDP bars, channel popups,
 * session list, joysticks and the tools dialog.
 */
class GameActivity : Activity() {

    lateinit var tvStatus: TextView
    lateinit var tvCharName: TextView
    lateinit var tvPrompt: TextView
    lateinit var sessionDrawerAdapter: SessionDrawerAdapter
    lateinit var joystickLeft: JoystickWheel
    lateinit var joystickRight: JoystickWheel
    var toolsDialog: AlertDialog? = null

    val activeSession: GameSession? get() = SessionManager.getActiveSession()

    private lateinit var terminalView: TerminalView
    private lateinit var liveView: TerminalView
    private lateinit var etCommand: EditText
    private lateinit var btnTools: Button
    private val handler = Handler(Looper.getMainLooper())
    private val uiListener = AttachSessionListener(this)
    private var redrawPending = false
    private var fontSize = 9f
    private var drawerDialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_game)
        tvStatus = findViewById(R.id.tv_status)
        tvCharName = findViewById(R.id.tv_char_name)
        tvPrompt = findViewById(R.id.tv_prompt)
        joystickLeft = findViewById(R.id.joystick_left)
        joystickRight = findViewById(R.id.joystick_right)
        terminalView = findViewById(R.id.tv_terminal)
        liveView = findViewById(R.id.tv_terminal_live)
        etCommand = findViewById(R.id.et_command)
        btnTools = findViewById(R.id.btn_tools)
        liveView.isLiveTail = true
        sessionDrawerAdapter = SessionDrawerAdapter({ SessionManager.getActiveIndex() }, ::switchSession, ::closeSession)

        findViewById<Button>(R.id.btn_send).setOnClickListener { sendTyped() }
        etCommand.setOnEditorActionListener { _, actionId, _ ->
            (actionId == EditorInfo.IME_ACTION_SEND).also { if (it) sendTyped() }
        }
        findViewById<View>(R.id.btn_history_up).setOnClickListener {
            activeSession?.getHistoryUp()?.let { etCommand.setText(it); etCommand.setSelection(it.length) }
        }
        findViewById<View>(R.id.btn_history_down).setOnClickListener {
            val text = activeSession?.getHistoryDown() ?: return@setOnClickListener
            etCommand.setText(text)
            etCommand.setSelection(text.length)
        }
        val wordButtons = mapOf(
            R.id.btn_n to "n", R.id.btn_s to "s", R.id.btn_e to "e", R.id.btn_w to "w", R.id.btn_u to "u",
            R.id.btn_d to "d", R.id.btn_look to "look", R.id.btn_where to "where", R.id.btn_recall to "recall",
            R.id.btn_flee to "flee", R.id.btn_fly to "fly", R.id.btn_land to "land"
        )
        for ((id, word) in wordButtons) findViewById<View>(id).setOnClickListener { submitCommand(word) }
        findViewById<View>(R.id.btn_font_up).setOnClickListener { changeFontSize(1f) }
        findViewById<View>(R.id.btn_font_down).setOnClickListener { changeFontSize(-1f) }
        findViewById<View>(R.id.btn_live).setOnClickListener { terminalView.scrollbackOffset = 0 }
        terminalView.onScrollOffsetChanged = { offset ->
            val v = if (offset > 0) View.VISIBLE else View.GONE
            for (id in intArrayOf(R.id.split_bar, R.id.tv_terminal_live, R.id.btn_live)) findViewById<View>(id).visibility = v
        }
        findViewById<View>(R.id.btn_drawer).setOnClickListener { showSessionDrawer() }
        findViewById<View>(R.id.btn_disconnect).setOnClickListener {
            val s = activeSession ?: return@setOnClickListener
            // Set before disconnecting so no reconnect is scheduled; the read thread posts no
            // callback after a deliberate disconnect, so the status is shown here.
            s.userDisconnected = true
            s.cancelReconnect()
            s.connection.disconnect()
            uiListener.onDisconnected()
            handler.postDelayed({ NotificationManager.sendConnectionStatusNotification() }, 200)
        }
        findViewById<View>(R.id.btn_reconnect).setOnClickListener {
            val s = activeSession ?: return@setOnClickListener
            if (!s.connection.isDisconnected) return@setOnClickListener
            s.userDisconnected = false
            s.autoLoginDone = false
            tvStatus.text = getString(R.string.connecting)
            s.connection.connect()
        }
        findViewById<View>(R.id.btn_main_menu).setOnClickListener { openCharacterList() }
        btnTools.setOnClickListener { showToolsDialog() }

        selectSessionFromIntent(intent)
        if (activeSession == null) {
            openCharacterList()
            return
        }
        bindSession()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        selectSessionFromIntent(intent)
        bindSession()
    }

    override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacksAndMessages(null)
        for (s in SessionManager.getSessions()) if (s.uiListener === uiListener) s.uiListener = null
    }

    /** A notification tap names the session it came from; switching there detaches the current one. */
    private fun selectSessionFromIntent(intent: Intent?) {
        val idx = intent?.getIntExtra(NotificationManager.EXTRA_SESSION_INDEX, -1) ?: -1
        if (idx < 0 || idx >= SessionManager.getSessions().size || idx == SessionManager.getActiveIndex()) return
        activeSession?.let { it.uiListener = null; it.detach() }
        SessionManager.switchTo(idx)
    }

    /** Attaches the active session to every view of the screen. */
    private fun bindSession() {
        val s = activeSession ?: return
        s.attach()
        s.loadScripts(this)
        s.loadSettings(this)
        s.uiListener = uiListener
        for (view in listOf(terminalView, liveView)) {
            view.emulatorLock = s.emulatorLock
            view.emulator = s.emulator
        }
        terminalView.onSizeKnown = { cols, rows -> s.sendNaws(cols, rows) }
        terminalView.scrollbackOffset = 0
        tvCharName.text = s.msdp["CHARACTER_NAME"]?.takeIf { it.isNotEmpty() } ?: s.charName
        if (s.connection.isDisconnected) uiListener.onDisconnected() else uiListener.onConnected()
        tvPrompt.text = AnsiStripper.toSpanned(s.currentPrompt)
        updatePromptBox()
        updateFeatureBars()
        bindJoysticks(s)
        updateToolsButtonTint()
        sessionDrawerAdapter.notifyDataSetChanged()
        SessionPersistenceStore.save(this, SessionManager.getSessions(), SessionManager.getActiveIndex())
        scheduleTerminalRedraw()
    }

    private fun bindJoysticks(s: GameSession) {
        val pair = JoystickStore.loadPair(this, s.charName, s.host, s.port)
        for ((wheel, isLeft) in listOf(joystickLeft to true, joystickRight to false)) {
            wheel.config = if (isLeft) pair.left else pair.right
            wheel.sizeMultiplier = JoystickSizeStore.loadSize(this, s.charName, s.host, s.port, isLeft)
            wheel.opacity = JoystickSizeStore.loadOpacity(this, s.charName, s.host, s.port, isLeft)
            val pos = JoystickSizeStore.loadPosition(this, s.charName, s.host, s.port, isLeft)
            wheel.positionOffsetX = pos.offsetX
            wheel.positionOffsetY = pos.offsetY
            wheel.joystickStyle = JoystickSizeStore.loadStyle(this, s.charName, s.host, s.port, isLeft)
            wheel.orbStyle = wheel.joystickStyle == JoystickSizeStore.JoystickStyle.GLOSSY_ORB
            wheel.textFontSize = JoystickSizeStore.loadFontSize(this, s.charName, s.host, s.port, isLeft)
            wheel.onJoystickExecute = { submitCommand(it) }
            wheel.invalidate()
        }
    }

    private fun sendTyped() {
        val s = activeSession ?: return
        val text = etCommand.text.toString()
        etCommand.setText("")
        s.addCommandToHistory(text)
        submitCommand(text)
    }

    /**
     * The typed-input path: aliases expand first, then each command goes through CommandProcessor
     * with the session's variables and MSDP; a blank line sends CR LF alone.
     */
    fun submitCommand(text: String) {
        val s = activeSession ?: return
        if (text.isBlank()) {
            s.send("\r\n")
            return
        }
        val engine = s.scriptEngine
        val vars = engine.data.variables.associate { it.name to it.value }.toMutableMap()
        for (cmd in engine.expandAlias(text) ?: listOf(text)) {
            CommandProcessor.process(cmd, emptyList(), vars, s.msdp, { s.send(it) }, { uiListener.onNoteReceived("$it\r\n") })
        }
        // Variables set by a typed #var or #math join the session's Variables list.
        var changed = false
        for ((name, value) in vars) {
            val idx = engine.data.variables.indexOfFirst { it.name == name }
            if (idx < 0) engine.data.variables.add(Variable(name = name, value = value))
            else if (engine.data.variables[idx].value != value) engine.data.variables[idx] = engine.data.variables[idx].copy(value = value)
            else continue
            changed = true
        }
        if (changed) ScriptStore.save(this, s.charName, engine.data, s.persistenceKeySuffix())
    }

    private fun changeFontSize(delta: Float) {
        fontSize = (fontSize + delta).coerceIn(6f, 24f)
        terminalView.setFontSize(fontSize)
        liveView.setFontSize(fontSize)
    }

    /** Coalesces redraws; a scrolled-back view keeps showing the same rows while lines arrive. */
    fun scheduleTerminalRedraw() {
        if (redrawPending) return
        redrawPending = true
        handler.post {
            redrawPending = false
            terminalView.onTerminalLinesAdded()
            terminalView.invalidate()
            liveView.invalidate()
        }
    }

    fun updatePromptBox() {
        findViewById<View>(R.id.prompt_box).visibility = if (activeSession?.gagPrompt == true) View.VISIBLE else View.GONE
    }

    fun updateFeatureBars() {
        val s = activeSession ?: return
        findViewById<View>(R.id.vitals_bar).visibility = if (s.isFeatureEnabled(GameFeature.VITALS)) View.VISIBLE else View.GONE
        updateVitals()
        updateOpponentBar()
        updateComboBarFromMsdp(s.msdp["COMBO_HISTORY"] ?: "")
    }

    private fun percent(value: String?, max: String?): Int {
        val v = value?.toLongOrNull() ?: return 0
        val m = max?.toLongOrNull()?.takeIf { it > 0 } ?: return 0
        return (v * 100 / m).toInt().coerceIn(0, 100)
    }

    fun updateVitals() {
        val m = activeSession?.msdp ?: return
        findViewById<ProgressBar>(R.id.bar_pl).progress = percent(m["POWERLEVEL"], m["POWERLEVEL_MAX"])
        findViewById<ProgressBar>(R.id.bar_ki).progress = percent(m["KI"], m["KI_MAX"])
        findViewById<TextView>(R.id.label_ki).text = "KI ${m["KI"] ?: "-"}/${m["KI_MAX"] ?: "-"}"
        findViewById<ProgressBar>(R.id.bar_fat).progress = percent(m["FATIGUE"], m["FATIGUE_MAX"])
        findViewById<View>(R.id.container_fat).visibility =
            if ((m["FATIGUE_MAX"]?.toLongOrNull() ?: 0) > 0) View.VISIBLE else View.GONE
    }

    /** Shown only while the feature is on and MSDP names an opponent. */
    fun updateOpponentBar() {
        val s = activeSession ?: return
        val name = s.msdp["OPPONENT_NAME"].orEmpty()
        val bar = findViewById<View>(R.id.opponent_bar)
        if (!s.isFeatureEnabled(GameFeature.OPPONENT_BAR) || name.isEmpty()) {
            bar.visibility = View.GONE
            return
        }
        bar.visibility = View.VISIBLE
        val pct = percent(s.msdp["OPPONENT_HEALTH"], s.msdp["OPPONENT_HEALTH_MAX"])
        findViewById<TextView>(R.id.tv_opponent_name).text = name
        findViewById<ProgressBar>(R.id.bar_opponent).progress = pct
        findViewById<TextView>(R.id.tv_opponent_pct).text = "$pct%"
    }

    fun updateComboBarFromMsdp(value: String) {
        val on = activeSession?.isFeatureEnabled(GameFeature.COMBO) == true && value.isNotBlank()
        findViewById<View>(R.id.combo_bar).visibility = if (on) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.tv_combo).text = value
    }

    fun updateToolsButtonTint() {
        val engine = activeSession?.scriptEngine
        val running = engine != null && engine.data.timers.any { engine.isTimerRunning(it.id) }
        btnTools.backgroundTintList = ColorStateList.valueOf(getColor(if (running) R.color.gold else R.color.bg_card))
    }

    /** A popup in popup_container that goes after the session's popupFadeSeconds. */
    fun showChannelPopup(channel: String, message: String) {
        val container = findViewById<LinearLayout>(R.id.popup_container)
        val tv = TextView(this).apply {
            text = "[${channel.removePrefix("custom_")}] $message"
            setTextColor(getColor(R.color.text_primary))
            setBackgroundColor(getColor(R.color.bg_card))
            setPadding(16, 8, 16, 8)
        }
        container.addView(tv)
        val fadeMs = (activeSession?.popupFadeSeconds ?: 5) * 1000L
        handler.postDelayed({ tv.animate().alpha(0f).setDuration(300).withEndAction { container.removeView(tv) } }, fadeMs)
    }

    private fun showSessionDrawer() {
        val v = layoutInflater.inflate(R.layout.nav_session_drawer, null)
        v.findViewById<RecyclerView>(R.id.rv_sessions).apply {
            layoutManager = LinearLayoutManager(this@GameActivity)
            adapter = sessionDrawerAdapter
        }
        v.findViewById<View>(R.id.btn_add_session).setOnClickListener {
            drawerDialog?.dismiss()
            openCharacterList()
        }
        drawerDialog = AlertDialog.Builder(this).setView(v).setNegativeButton("Close", null).show()
    }

    private fun switchSession(index: Int) {
        drawerDialog?.dismiss()
        if (index == SessionManager.getActiveIndex()) return
        activeSession?.let { it.uiListener = null; it.detach() }
        SessionManager.switchTo(index)
        bindSession()
    }

    private fun closeSession(index: Int) {
        val noneLeft = SessionManager.close(index)
        NotificationManager.sendConnectionStatusNotification()
        if (noneLeft) {
            drawerDialog?.dismiss()
            SessionPersistenceStore.clear(this)
            openCharacterList()
        } else {
            sessionDrawerAdapter.notifyDataSetChanged()
            bindSession()
        }
    }

    private fun openCharacterList() {
        startActivity(Intent(this, CharacterSelectActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
        finish()
    }

    /** Keys that no focused view takes go to the server as KeyEncoder maps them. */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        val s = activeSession ?: return super.onKeyDown(keyCode, event)
        val bytes = KeyEncoder.encode(keyCode, s.emulator.isCursorKeysApplicationMode)
            ?: return super.onKeyDown(keyCode, event)
        s.connection.send(bytes)
        return true
    }

    fun showToolsDialog() {
        val session = activeSession ?: return
        val v = layoutInflater.inflate(R.layout.dialog_tools, null)
        val content = v.findViewById<FrameLayout>(R.id.tools_content)
        val tabs = listOf(R.id.tab_triggers, R.id.tab_aliases, R.id.tab_timers, R.id.tab_variables, R.id.tab_chat,
            R.id.tab_popup, R.id.tab_features, R.id.tab_joystick, R.id.tab_stats, R.id.tab_room, R.id.tab_affects)
            .map { v.findViewById<Button>(it) }
        val dp = resources.displayMetrics.density
        for (b in tabs) b.setOnClickListener(when (b.id) {
            R.id.tab_triggers, R.id.tab_aliases, R.id.tab_timers, R.id.tab_variables ->
                ScriptTabListener(b, content, this, session.scriptEngine, tabs)
            R.id.tab_stats -> MsdpTabListener(b, content, this, "Stats", tabs)
            R.id.tab_room -> MsdpTabListener(b, content, this, "Room", tabs)
            R.id.tab_affects -> MsdpTabListener(b, content, this, "Affects", tabs)
            else -> InfoTabListener(b, tabs, this, dp, session, ChannelDetector.DEFAULT_CHANNEL_NAMES, content)
        })
        toolsDialog = AlertDialog.Builder(this).setView(v).setNegativeButton("Close", null).show()
        tabs[0].performClick()
    }

    companion object
}

/** Marks the clicked tab among the tab buttons and empties the content for it. */
fun GameActivity.Companion.selectTab(button: Button, tabs: List<*>, content: FrameLayout) {
    for (tab in tabs.filterIsInstance<Button>()) {
        tab.isSelected = tab === button
        tab.setTextColor(tab.context.getColor(if (tab === button) R.color.gold else R.color.text_secondary))
    }
    content.removeAllViews()
}
