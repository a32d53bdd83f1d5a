package com.bravitix.client

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * The launcher screen: saved characters, quick connect, updates. At launch with no open session it
 * reopens the sessions saved by SessionPersistenceStore.
 */
class CharacterSelectActivity : Activity() {

    private val characters = mutableListOf<Character>()
    private lateinit var adapter: CharacterAdapter
    private lateinit var playNowHint: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_character_select)
        NotificationManager.init(this)

        findViewById<TextView>(R.id.tv_version).text = getString(R.string.app_version)
        playNowHint = findViewById(R.id.tv_play_now_hint)
        adapter = CharacterAdapter(characters, ::play, ::showCharacterDialog, ::confirmDelete)
        findViewById<RecyclerView>(R.id.rv_characters).let {
            it.layoutManager = LinearLayoutManager(this)
            it.adapter = adapter
        }
        findViewById<Button>(R.id.btn_add).setOnClickListener { showCharacterDialog(-1) }
        findViewById<Button>(R.id.btn_quick_connect).setOnClickListener { showQuickConnectDialog() }

        val updateButton = findViewById<Button>(R.id.btn_update_available)
        updateButton.setOnClickListener { AppUpdater.promptAndDownload(this) }
        AppUpdater.initialize(this)
        AppUpdater.checkForUpdate(this) { updateButton.visibility = View.VISIBLE }

        if (savedInstanceState == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQUEST_NOTIFICATIONS)
        }

        if (SessionManager.getSessions().isEmpty()) restoreSessions()
    }

    override fun onResume() {
        super.onResume()
        refresh()
    }

    private fun refresh() {
        characters.clear()
        characters.addAll(CharacterStore.load(this))
        adapter.notifyDataSetChanged()
        playNowHint.visibility = if (characters.isEmpty()) View.VISIBLE else View.GONE
    }

    /** Reopens the saved sessions in their order and makes the saved one active again. */
    private fun restoreSessions() {
        val (saved, activeIndex) = SessionPersistenceStore.load(this)
        if (saved.isEmpty()) return
        saved.forEach { SessionManager.createAndActivate(it.name, it.password, it.host, it.port, it.mudName) }
        SessionManager.switchTo(activeIndex)
        SessionPersistenceStore.save(this, SessionManager.getSessions(), SessionManager.getActiveIndex())
    }

    private fun play(c: Character) = openSession(c.name, c.password, c.host, c.port, c.mudName)

    private fun openSession(name: String, password: String, host: String, port: Int, mudName: String) {
        if (SessionManager.createAndActivate(name, password, host, port, mudName) == null) {
            toast("All ${SessionManager.MAX_SESSIONS} sessions are in use; close one first")
            return
        }
        startActivity(Intent(this, GameActivity::class.java))
        SessionPersistenceStore.save(this, SessionManager.getSessions(), SessionManager.getActiveIndex())
    }

    private fun field(hint: String, value: String, type: Int = InputType.TYPE_CLASS_TEXT) = EditText(this).apply {
        this.hint = hint
        inputType = type
        setText(value)
    }

    /**
     * Shows [fields] in a dialog whose Save button keeps it open until [save] returns true (the
     * positive button's click is replaced after show(), so a refused entry does not close it).
     */
    private fun showForm(title: String, fields: List<EditText>, positive: String, save: () -> Boolean) {
        val pad = (16 * resources.displayMetrics.density).toInt()
        val form = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad / 2, pad, 0)
            fields.forEach { addView(it) }
        }
        val dialog = AlertDialog.Builder(this)
            .setTitle(title)
            .setView(form)
            .setPositiveButton(positive, null)
            .setNegativeButton("Cancel", null)
            .show()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { if (save()) dialog.dismiss() }
    }

    /** Adds a character ([index] -1) or edits the one at [index] in place. */
    private fun showCharacterDialog(index: Int) {
        val old = characters.getOrNull(index) ?: Character("", "")
        val name = field("Name", old.name)
        val password = field("Password", old.password,
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        val host = field("Host", old.host)
        val port = field("Port", old.port.toString(), InputType.TYPE_CLASS_NUMBER)
        val mudName = field("MUD name (optional)", old.mudName)
        val title = if (index < 0) getString(R.string.add_character) else "Edit Character"
        showForm(title, listOf(name, password, host, port, mudName), "Save") {
            val n = name.text.toString().trim()
            val p = port.text.toString().trim().toIntOrNull()
            when {
                n.isEmpty() -> { toast("Name is required"); false }
                p == null -> { toast("Port must be a number"); false }
                else -> {
                    val c = Character(n, password.text.toString(), host.text.toString().trim(), p,
                        mudName.text.toString().trim())
                    if (index < 0) characters.add(c) else characters[index] = c
                    CharacterStore.save(this, characters)
                    refresh()
                    true
                }
            }
        }
    }

    private fun confirmDelete(index: Int) {
        val c = characters.getOrNull(index) ?: return
        AlertDialog.Builder(this)
            .setTitle("Delete ${c.name}?")
            .setPositiveButton("Delete") { _, _ ->
                characters.removeAt(index)
                CharacterStore.save(this, characters)
                JoystickStore.deletePair(this, c.name, c.host, c.port)
                refresh()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /** Host and port only: an anonymous session (no name, no password, no auto-login). */
    private fun showQuickConnectDialog() {
        val defaults = Character("", "")
        val host = field("Host", defaults.host)
        val port = field("Port", defaults.port.toString(), InputType.TYPE_CLASS_NUMBER)
        showForm("Quick Connect", listOf(host, port), getString(R.string.connect)) {
            val p = port.text.toString().trim().toIntOrNull()
            if (p == null) {
                toast("Port must be a number")
                false
            } else {
                openSession("", "", host.text.toString().trim(), p, "")
                true
            }
        }
    }

    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()

    private companion object {
        const val REQUEST_NOTIFICATIONS = 1
    }
}
