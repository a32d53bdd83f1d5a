/*
 * Lays out the tools dialog's script tabs and saves their forms. showScriptTab builds one column
 * per tab: an Add button, a hidden form and a RecyclerView. For each tab it wires an adapter over
 * the live engine.data list, along with edit, delete and toggle callbacks. The show-form functions
 * record the edited item's id in the tab's editingId Ref and hand openForm the fields and a save
 * listener built on that same Ref. The save functions read the fields, validate them where needed,
 * and replace the item with the same id or else append a new one. They then hide the form, persist
 * engine.data through ScriptStore and refresh the list. The lists are changed in place, so the
 * adapters see each edit directly.
 */
package com.bravitix.client

import android.text.InputType
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.Switch
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.util.regex.PatternSyntaxException
import kotlin.jvm.internal.Ref

// The script tabs of the tools dialog: triggers, aliases, timers and variables of the active
// session. Each tab is an Add button, a form built in code (hidden until Add or Edit fills it)
// and the list. The editing Ref holds the id of the item being edited, null for a new one.

/** Tab click for triggers, aliases, timers and variables: marks [button], then builds its tab. */
fun GameActivity.Companion.showScriptTab(button: Button, content: FrameLayout, activity: GameActivity, engine: ScriptEngine, tabs: List<*>, view: View) {
    // Runs first, before the new tab's views are added.
    selectTab(button, tabs, content)
    // Converts the dp sizes used by every form control.
    val dp = activity.resources.displayMetrics.density
    // The form stays hidden until openForm fills it.
    val form = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; visibility = View.GONE }
    // Nested scrolling is off so the outer ScrollView scrolls the list together with the form.
    val rv = RecyclerView(activity).apply { layoutManager = LinearLayoutManager(activity); isNestedScrollingEnabled = false }
    val add = formButton(activity, "Add", dp)
    // The Add button, the form and the list stack in that order.
    val root = infoColumn(activity, dp).apply { addView(add); addView(form); addView(rv) }
    content.addView(ScrollView(activity).apply { addView(root) })
    // Any other tab id gets the empty layout with no adapter and an Add button that does nothing.
    when (button.id) {
        R.id.tab_triggers -> {
            val editingId = Ref.ObjectRef<String?>()
            val list = engine.data.triggers
            rv.adapter = TriggerAdapter(list,
                onEdit = { showTriggerForm(form, editingId, activity, dp, engine, rv, it) },
                onDelete = { pos -> list.removeAt(pos); saveAndRefresh(activity, engine, rv) },
                onToggle = { pos, checked -> list[pos] = list[pos].copy(enabled = checked); saveScripts(activity, engine) })
            add.setOnClickListener { showTriggerForm(form, editingId, activity, dp, engine, rv, null) }
        }
        R.id.tab_aliases -> {
            val editingId = Ref.ObjectRef<String?>()
            // The alias tab wires its edit, delete and toggle through handler objects instead of
            // lambdas.
            rv.adapter = AliasAdapter(engine.data.aliases, AliasTabSelectHandler(form, editingId, activity, engine, rv),
                AliasTabDeleteHandler(engine, activity, rv), AliasTabCheckedHandler(engine, activity))
            add.setOnClickListener { buildAliasTabShowForm(form, editingId, activity, engine, rv, null) }
        }
        R.id.tab_timers -> {
            val editingId = Ref.ObjectRef<String>()
            // Timer rows also get a running check and a start/stop toggle bound to the engine.
            rv.adapter = TimerAdapter(engine.data.timers, TimerRunningCheck(engine), TimerToggleLambda(engine, rv),
                TimerEditLambda(form, editingId, activity, dp, engine, rv), TimerDeleteLambda(engine, activity, rv))
            add.setOnClickListener { buildTimerTabShowForm(form, editingId, activity, dp, engine, rv, null) }
        }
        R.id.tab_variables -> {
            // Without an active session the tab keeps its bare layout: no adapter, and the Add
            // button does nothing.
            val session = activity.activeSession ?: return
            val editingId = Ref.ObjectRef<String?>()
            val list = engine.data.variables
            // lateinit because the onEdit lambda needs the adapter it is passed to.
            lateinit var adapter: VariableAdapter
            adapter = VariableAdapter(list,
                onEdit = { showVariableForm(form, editingId, activity, dp, engine, session, adapter, it) },
                onDelete = { pos -> list.removeAt(pos); saveAndRefresh(activity, engine, rv) })
            rv.adapter = adapter
            add.setOnClickListener { showVariableForm(form, editingId, activity, dp, engine, session, adapter, null) }
        }
    }
}

// ── Triggers ────────────────────────────────────────────────────────────────

private fun showTriggerForm(form: LinearLayout, editingId: Ref.ObjectRef<String?>, activity: GameActivity, dp: Float,
                            engine: ScriptEngine, rv: RecyclerView, t: Trigger?) {
    // A new trigger defaults to enabled, case-insensitive and plain text.
    editingId.element = t?.id
    val name = formField(activity, "Name", t?.name, dp)
    val pattern = formField(activity, "Pattern", t?.pattern, dp)
    val commands = formField(activity, "Commands (one per line)", t?.commands, dp, multiLine = true)
    val enabled = formSwitch(activity, "Enabled", t?.enabled ?: true)
    val caseSensitive = formSwitch(activity, "Case-sensitive", t?.caseSensitive ?: false)
    val regex = formSwitch(activity, "Regex", t?.isRegex ?: false)
    // The views go into the form in the order given, above the Save/Cancel row.
    openForm(form, activity, dp, TriggerFormSaveListener(name, pattern, activity, editingId, engine, commands,
        enabled, caseSensitive, regex, form, rv), name, pattern, commands, enabled, caseSensitive, regex)
}

/** Save of the trigger form: an empty pattern or a regex that does not compile is refused. */
fun GameActivity.Companion.saveTriggerForm(etName: EditText, etPattern: EditText, activity: GameActivity, editingId: Ref.ObjectRef<*>,
                                    engine: ScriptEngine, etCommands: EditText, swEnabled: Switch, swCaseSensitive: Switch,
                                    swRegex: Switch, form: LinearLayout, rv: RecyclerView, view: View) {
    // The pattern is kept untrimmed, unlike the name, but a pattern of only whitespace is still
    // refused.
    val pattern = etPattern.text.toString()
    if (pattern.isBlank()) { scriptToast(activity, "Pattern is empty"); return }
    if (swRegex.isChecked) {
        // Compiling here only validates the pattern; the compiled Regex is discarded.
        try { Regex(pattern) } catch (e: PatternSyntaxException) { scriptToast(activity, "Invalid regex: ${e.description}"); return }
    }
    val t = Trigger(name = etName.text.toString().trim(), pattern = pattern, commands = etCommands.text.toString(),
        enabled = swEnabled.isChecked, caseSensitive = swCaseSensitive.isChecked, isRegex = swRegex.isChecked)
    val list = engine.data.triggers
    // If editingId is null, or its id is no longer in the list, i is -1 and the trigger is added
    // as new.
    val i = list.indexOfFirst { it.id == editingId.element }
    // An edit copies the old id onto the new object, so the item stays in its slot and keeps its
    // identity.
    if (i >= 0) list[i] = t.copy(id = list[i].id) else list.add(t)
    // The form is hidden before the save and list refresh.
    form.visibility = View.GONE
    saveAndRefresh(activity, engine, rv)
}

// ── Aliases ─────────────────────────────────────────────────────────────────

fun GameActivity.Companion.buildAliasTabShowForm(form: LinearLayout, editingId: Ref.ObjectRef<String?>, activity: GameActivity,
                                                 eng: ScriptEngine, rv: RecyclerView, a: Alias?) {
    // This form reads dp itself, as its callers do not pass it.
    editingId.element = a?.id
    val dp = activity.resources.displayMetrics.density
    val name = formField(activity, "Name", a?.name, dp)
    val alias = formField(activity, "Alias (word typed)", a?.alias, dp)
    val commands = formField(activity, "Commands (one per line, \$1 \$2 \$* for arguments)", a?.commands, dp, multiLine = true)
    val enabled = formSwitch(activity, "Enabled", a?.enabled ?: true)
    openForm(form, activity, dp, AliasFormSaveListener(name, alias, activity, editingId, eng, commands, enabled, form, rv),
        name, alias, commands, enabled)
}

/**
 * Wrapper exposing the private saveAndRefresh to the alias code.
 */
fun GameActivity.Companion.buildAliasTabSaveAndRefresh(activity: GameActivity, eng: ScriptEngine, rv: RecyclerView) =
    saveAndRefresh(activity, eng, rv)

/** Save of the alias form. */
fun GameActivity.Companion.saveAliasForm(etName: EditText, etAlias: EditText, activity: GameActivity, editingId: Ref.ObjectRef<*>,
                                     engine: ScriptEngine, etCommands: EditText, swEnabled: Switch, form: LinearLayout,
                                     rv: RecyclerView, view: View) {
    // Name and alias are trimmed and nothing is validated, so empty values are stored as typed.
    val a = Alias(name = etName.text.toString().trim(), alias = etAlias.text.toString().trim(),
        commands = etCommands.text.toString(), enabled = swEnabled.isChecked)
    val list = engine.data.aliases
    val i = list.indexOfFirst { it.id == editingId.element }
    // An edited alias keeps its id and slot; an unknown or null id appends a new one.
    if (i >= 0) list[i] = a.copy(id = list[i].id) else list.add(a)
    form.visibility = View.GONE
    buildAliasTabSaveAndRefresh(activity, engine, rv)
}

// ── Timers ──────────────────────────────────────────────────────────────────

fun GameActivity.Companion.buildTimerTabShowForm(form: LinearLayout, editingId: Ref.ObjectRef<String>, activity: GameActivity,
                                                         dp: Float, engine: ScriptEngine, rv: RecyclerView, t: Timer?) {
    editingId.element = t?.id
    val name = formField(activity, "Name", t?.name, dp)
    // A number input type limits the keyboard to digits.
    val interval = formField(activity, "Interval (seconds)", t?.intervalSec?.toString(), dp)
        .apply { inputType = InputType.TYPE_CLASS_NUMBER }
    val commands = formField(activity, "Commands (one per line)", t?.commands, dp, multiLine = true)
    val repeat = RadioButton(activity).apply { text = "Repeat"; setTextColor(activity.getColor(R.color.text_primary)) }
    val once = RadioButton(activity).apply { text = "Once"; setTextColor(activity.getColor(R.color.text_primary)) }
    val type = RadioGroup(activity).apply { orientation = LinearLayout.HORIZONTAL; addView(repeat); addView(once) }
    // A new timer, or one whose type is anything other than "repeat", shows Once checked.
    if (t == null || t.type == "repeat") repeat.isChecked = true else once.isChecked = true
    openForm(form, activity, dp, TimerFormSaveListener(name, interval, repeat, activity, editingId, engine, commands, form, rv),
        name, interval, commands, type)
}

/**
 * Wrapper exposing the private saveAndRefresh to the timer code.
 */
fun GameActivity.Companion.buildTimerTabSaveAndRefresh(activity: GameActivity, engine: ScriptEngine, rv: RecyclerView) =
    saveAndRefresh(activity, engine, rv)

/** Save of the timer form: an interval that is no positive number is refused; a running timer restarts as saved. */
fun GameActivity.Companion.saveTimerForm(etName: EditText, etInterval: EditText, rbRepeat: RadioButton, activity: GameActivity,
                                   editingId: Ref.ObjectRef<*>, engine: ScriptEngine, etCommands: EditText, form: LinearLayout,
                                   rv: RecyclerView, view: View) {
    // Blank text, "1.5" or a number too large for an Int all give null and are refused, as is 0;
    // "30" gives 30.
    val secs = etInterval.text.toString().trim().toIntOrNull()
    if (secs == null || secs <= 0) { scriptToast(activity, "Interval must be a positive number of seconds"); return }
    val t = Timer(name = etName.text.toString().trim(), intervalSec = secs, type = if (rbRepeat.isChecked) "repeat" else "once",
        commands = etCommands.text.toString())
    val list = engine.data.timers
    val i = list.indexOfFirst { it.id == editingId.element }
    // When an existing timer is edited and is running, it is started again with the new settings.
    // A new timer is only added, not started.
    if (i >= 0) {
        val edited = t.copy(id = list[i].id)
        list[i] = edited
        if (engine.isTimerRunning(edited.id)) engine.startTimer(edited)
    } else list.add(t)
    form.visibility = View.GONE
    buildTimerTabSaveAndRefresh(activity, engine, rv)
}

// ── Variables ───────────────────────────────────────────────────────────────

private fun showVariableForm(form: LinearLayout, editingId: Ref.ObjectRef<String?>, activity: GameActivity, dp: Float,
                             engine: ScriptEngine, session: GameSession, adapter: VariableAdapter, v: Variable?) {
    // Null clears editingId, so Save adds a new variable.
    editingId.element = v?.id
    val name = formField(activity, "Name (used as @name)", v?.name, dp)
    val value = formField(activity, "Value", v?.value, dp)
    openForm(form, activity, dp, VariableFormSaveListener(name, value, activity, editingId, engine, form, session, adapter),
        name, value)
}

/** Save of the variable form. */
fun GameActivity.Companion.saveVariableForm(etName: EditText, etValue: EditText, activity: GameActivity, editingId: Ref.ObjectRef<*>,
                                    engine: ScriptEngine, form: LinearLayout, session: GameSession, adapter: VariableAdapter,
                                    view: View) {
    // No check on name or value; they are stored as typed, the name trimmed.
    val v = Variable(name = etName.text.toString().trim(), value = etValue.text.toString())
    val list = engine.data.variables
    val i = list.indexOfFirst { it.id == editingId.element }
    if (i >= 0) list[i] = v.copy(id = list[i].id) else list.add(v)
    form.visibility = View.GONE
    // Saves under the session captured when the tab was built, not the dialog's current active
    // session.
    ScriptStore.save(activity, session.charName, engine.data, session.persistenceKeySuffix())
    // Refreshes through the adapter itself, as the variable tab has no RecyclerView argument here.
    adapter.notifyDataSetChanged()
}

// ── Shared ──────────────────────────────────────────────────────────────────

private fun saveScripts(activity: GameActivity, engine: ScriptEngine) {
    // With no active session nothing is saved, though the list in memory is already changed.
    activity.activeSession?.let { ScriptStore.save(activity, it.charName, engine.data, it.persistenceKeySuffix()) }
}

/**
 * Persists first, then redraws the list from the same changed data.
 */
private fun saveAndRefresh(activity: GameActivity, engine: ScriptEngine, rv: RecyclerView) {
    saveScripts(activity, engine)
    rv.adapter?.notifyDataSetChanged()
}

/**
 * Short toast used for the validation messages.
 */
private fun scriptToast(activity: GameActivity, text: String) = Toast.makeText(activity, text, Toast.LENGTH_SHORT).show()

/** Puts [views] and a Save/Cancel row into [form] and shows it. */
private fun openForm(form: LinearLayout, activity: GameActivity, dp: Float, save: View.OnClickListener, vararg views: View) {
    // Clearing first lets one form serve Add and Edit in turn, with no fields left over from the
    // last opening.
    form.removeAllViews()
    views.forEach { form.addView(it) }
    form.addView(LinearLayout(activity).apply {
        addView(formButton(activity, "Save", dp).apply { setOnClickListener(save) })
        addView(formButton(activity, "Cancel", dp).apply { setOnClickListener { form.visibility = View.GONE } })
    })
    // Cancel only hides the form; the item being edited stays as it was.
    form.visibility = View.VISIBLE
    // The dialog had no text field when it was built, so AlertDialog keeps the keyboard away unless this is cleared.
    activity.toolsDialog?.window?.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
}

/**
 * A null value shows an empty field, so the same builder serves new items and edits.
 */
private fun formField(activity: GameActivity, hint: String, value: String?, dp: Float, multiLine: Boolean = false) =
    EditText(activity).apply {
        this.hint = hint
        setText(value ?: "")
        textSize = 14f
        setTextColor(activity.getColor(R.color.text_primary))
        setHintTextColor(activity.getColor(R.color.text_dim))
        minHeight = (40 * dp).toInt()
        if (multiLine) {
            // Multi-line fields keep a minimum of two lines; the others stay single-line.
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            minLines = 2
        } else isSingleLine = true
    }

/**
 * Shared builder for form switches in the primary text colour.
 */
private fun formSwitch(activity: GameActivity, label: String, checked: Boolean) = Switch(activity).apply {
    text = label
    isChecked = checked
    setTextColor(activity.getColor(R.color.text_primary))
}

/**
 * Shared builder for the Add, Save and Cancel buttons: no all-caps, at least 40dp tall, gold text.
 */
private fun formButton(activity: GameActivity, label: String, dp: Float) = Button(activity).apply {
    text = label
    isAllCaps = false
    minHeight = (40 * dp).toInt()
    setTextColor(activity.getColor(R.color.gold))
}
