/*
 * Builds Android views and Material dialogs in code with shared sizing, text colors and
 * accessibility behavior. Callers create containers with vertical or row, then size children with
 * weighted or full, which replace a view's layoutParams for a LinearLayout parent. Text colors
 * come from Appearance.palette when each view is built, so views already built keep the colors
 * they were created with. Every dialog is shown first and the shown dialog is then passed to
 * Appearance::dialog. Each field made by input gets the space echo, which reads
 * Prefs(ctx).speakSpace on every text change.
 */
package tech.dorravik.gstalk

import android.content.Context
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

/**
 * Helpers de UI com Material 3 e acessibilidade (48dp mínimos, ações nomeadas para TalkBack).
 *
 * As cores não são fixas aqui: vêm de [Appearance.palette].
 */
object Ui {
    /**
     * Multiplies by the display density and truncates toward zero. For example, 48 at density
     * 2.625 gives 126.0, so 126 px, and 12 at density 1.5 gives 18 px.
     */
    fun dp(ctx: Context, v: Int): Int = (v * ctx.resources.displayMetrics.density).toInt()
    /**
     * A missing AccessibilityManager counts as false, the same as touch exploration being off.
     */
    fun touchExploration(ctx: Context): Boolean =
        ctx.getSystemService(AccessibilityManager::class.java)?.isTouchExplorationEnabled == true

    /**
     * The padding value is in dp and is applied equally to all four sides.
     */
    fun vertical(ctx: Context, padding: Int = 12) = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL; setPadding(dp(ctx, padding), dp(ctx, padding), dp(ctx, padding), dp(ctx, padding))
    }
    /**
     * Children are added in argument order and keep whatever layoutParams they already have.
     */
    fun row(ctx: Context, vararg views: View) = LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        views.forEach { addView(it) }
    }
    /**
     * Marking the view as an accessibility heading lets screen readers jump between headings. The
     * size is in sp, because the textSize setter uses sp.
     */
    fun heading(ctx: Context, text: String, size: Float = 22f) = TextView(ctx).apply {
        this.text = text; textSize = size; setTextColor(Appearance.palette(ctx).text)
        ViewCompat.setAccessibilityHeading(this, true); setPadding(0, dp(ctx, 8), 0, dp(ctx, 8))
    }
    fun text(ctx: Context, text: String, size: Float = 16f) = TextView(ctx).apply {
        this.text = text; textSize = size; setTextColor(Appearance.palette(ctx).text)
        setPadding(0, dp(ctx, 4), 0, dp(ctx, 4))
    }
    fun button(ctx: Context, text: String, onClick: () -> Unit): MaterialButton =
        MaterialButton(ctx).apply {
            this.text = text
            isAllCaps = false
            // Both the TextView minimum height and the View minimum height are set, so the button
            // is never shorter than 48dp.
            minHeight = dp(ctx, 48); minimumHeight = dp(ctx, 48)
            setOnClickListener { onClick() }
        }
    /**
     * A width of 0 with a weight makes a horizontal LinearLayout split its leftover width by
     * weight. The margin is used as raw pixels, exactly as given.
     */
    fun weighted(v: View, weight: Float = 1f, margin: Int = 0) = v.apply {
        layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, weight).apply {
            marginEnd = margin
        }
    }
    /**
     * The topMargin is in raw pixels, and the view fills the parent's width.
     */
    fun full(v: View, topMargin: Int = 0) = v.apply {
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            this.topMargin = topMargin
        }
    }
    /**
     * Returns the layout, which is the view to add to a parent, and the edit, which holds the
     * text. If password and email are both true, password wins, because the when checks password
     * first.
     */
    fun input(ctx: Context, label: String, password: Boolean = false, email: Boolean = false): Pair<TextInputLayout, TextInputEditText> {
        val layout = TextInputLayout(ctx).apply {
            hint = label
            if (password) endIconMode = TextInputLayout.END_ICON_PASSWORD_TOGGLE
        }
        val edit = TextInputEditText(layout.context).apply {
            inputType = when {
                password -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                email -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                else -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            }
        }
        layout.addView(edit, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ))
        // Every field built here gets the spoken-space behavior.
        spaceEcho(edit)
        layout.layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        )
        return layout to edit
    }
    // Fala "espaço" quando um espaço é digitado no campo focado, se a preferência estiver ativa
    fun spaceEcho(edit: EditText) {
        val ctx = edit.context
        edit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // A count of 1 means exactly one character was inserted at start. Typing "a b"
                // speaks on the third key, where start is 1 and s[1] is a space. Pasting "x y"
                // inserts three characters, so it stays silent. The hasFocus check skips text set
                // on a field that has no focus.
                if (Prefs(ctx).speakSpace && edit.hasFocus() && count == 1 && s?.getOrNull(start) == ' ') Core.say("espaço")
            }
            override fun afterTextChanged(s: Editable?) {}
        })
    }
    fun switch(ctx: Context, text: String, checked: Boolean, onChange: (Boolean) -> Unit) =
        com.google.android.material.materialswitch.MaterialSwitch(ctx).apply {
            this.text = text; isChecked = checked; minHeight = dp(ctx, 48)
            setTextColor(Appearance.palette(ctx).text)
            // The listener is attached after isChecked is set, so the initial value does not call
            // onChange. Later changes made in code do call it.
            setOnCheckedChangeListener { _, v -> onChange(v) }
        }
    fun list(ctx: Context) = RecyclerView(ctx).apply {
        layoutManager = LinearLayoutManager(ctx)
        itemAnimator = null  // sem animações de itens
    }

    // Nomeia as ações de clique e clique longo para o TalkBack.
    // Tecla MENU / Shift+F10 = ação longa.
    fun describeActions(v: View, clickLabel: String?, longLabel: String?) {
        // This listener replaces any earlier key listener on the view. It acts only on ACTION_DOWN
        // and returns the result of performLongClick. In every other case it returns false, so
        // normal key handling continues.
        v.setOnKeyListener { view, code, event ->
            if (longLabel != null && event.action == KeyEvent.ACTION_DOWN &&
                (code == KeyEvent.KEYCODE_MENU || (code == KeyEvent.KEYCODE_F10 && event.isShiftPressed))) {
                view.performLongClick()
            } else false
        }
        // This delegate replaces any earlier one. The super call keeps the default node info, and
        // then the standard click and long-click action ids are added again with spoken labels.
        ViewCompat.setAccessibilityDelegate(v, object : AccessibilityDelegateCompat() {
            override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
                super.onInitializeAccessibilityNodeInfo(host, info)
                if (clickLabel != null) info.addAction(AccessibilityNodeInfoCompat.AccessibilityActionCompat(
                    AccessibilityNodeInfoCompat.ACTION_CLICK, clickLabel))
                if (longLabel != null) info.addAction(AccessibilityNodeInfoCompat.AccessibilityActionCompat(
                    AccessibilityNodeInfoCompat.ACTION_LONG_CLICK, longLabel))
            }
        })
    }
    /**
     * The dialog content has 16dp padding. The password flag is passed to input, but email is not.
     * Cancel closes the dialog without calling onOk.
     */
    fun askText(ctx: Context, title: String, label: String, initial: String = "", password: Boolean = false, ok: String = "OK", onOk: (String) -> Unit) {
        val box = vertical(ctx, 16)
        val (layout, edit) = input(ctx, label, password)
        edit.setText(initial)
        box.addView(layout)
        MaterialAlertDialogBuilder(ctx)
            .setTitle(title)
            .setView(box)
            .setPositiveButton(ok) { _, _ -> onOk(edit.text?.toString() ?: "") }
            .setNegativeButton("Cancelar", null)
            .show().also(Appearance::dialog)
    }
    fun confirm(ctx: Context, title: String, message: String, yes: String, onYes: () -> Unit) {
        MaterialAlertDialogBuilder(ctx)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(yes) { _, _ -> onYes() }
            .setNegativeButton("Cancelar", null)
            .show().also(Appearance::dialog)
    }
    fun info(ctx: Context, title: String, message: String) {
        MaterialAlertDialogBuilder(ctx).setTitle(title).setMessage(message).setPositiveButton("Fechar", null).show().also(Appearance::dialog)
    }
    /**
     * The value of which is the index into items, in the same order, so onPick can index the
     * original list.
     */
    fun choose(ctx: Context, title: String, items: List<String>, onPick: (Int) -> Unit) {
        MaterialAlertDialogBuilder(ctx).setTitle(title).setItems(items.toTypedArray()) { _, which -> onPick(which) }.setNegativeButton("Cancelar", null).show().also(Appearance::dialog)
    }
    /**
     * Works the same as info, except the button reads "OK".
     */
    fun message(ctx: Context, title: String, text: String) {
        MaterialAlertDialogBuilder(ctx).setTitle(title).setMessage(text).setPositiveButton("OK", null).show().also(Appearance::dialog)
    }
}
