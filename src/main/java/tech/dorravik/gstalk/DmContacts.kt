/*
 * Shows one row per conversation peer, with an initial, name, preview, time and unread badge. Rows
 * are diffed by peer id and compared by DmContactRow equality, which includes the selected flag,
 * so a selection change rebinds the row. onCreateViewHolder builds a fixed layout, and
 * onBindViewHolder fills it and rebuilds the spoken description. A tap calls open and a long press
 * calls options with the row's peer.
 */
package tech.dorravik.gstalk

import android.graphics.Typeface
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

class DmContacts(
    private val open: (Profile) -> Unit,
    private val options: (Profile) -> Unit
) : ListAdapter<DmContactRow, DmContacts.Holder>(object : DiffUtil.ItemCallback<DmContactRow>() {
    /**
     * Peer id is the identity, so a list should hold one row per peer.
     */
    override fun areItemsTheSame(old: DmContactRow, row: DmContactRow) = old.peer.id == row.peer.id
    override fun areContentsTheSame(old: DmContactRow, row: DmContactRow) = old == row
}) {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val c = parent.context
        val row = Ui.row(c).apply {
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            DmViews.pad(this, 10, 8)
            minimumHeight = Ui.dp(c, 64)
            isFocusable = true
        }
        val initial = DmViews.label(c, 19f, DmViews.accent).apply {
            gravity = Gravity.CENTER
            background = DmViews.shape(c, DmViews.selection, 24)
        }
        val name = DmViews.label(c, 17f).apply { setTypeface(null, Typeface.BOLD) }
        val preview = DmViews.label(c, 14f, DmViews.muted)
        // A single line with an end ellipsis keeps long names and previews from growing the row.
        listOf(name, preview).forEach { it.setSingleLine(); it.ellipsize = TextUtils.TruncateAt.END }
        val text = Ui.vertical(c, 0).apply {
            addView(name); addView(preview)
        }
        val time = DmViews.label(c, 12f, DmViews.muted)
        // The badge text takes the palette's background colour so it reads against the accent
        // shape.
        val unread = DmViews.label(c, 13f, Appearance.palette(c).background).apply {
            gravity = Gravity.CENTER
            background = DmViews.shape(c, DmViews.accent, 16)
            DmViews.pad(this, 6, 2)
        }
        val side = Ui.vertical(c, 0).apply {
            gravity = Gravity.END; addView(time); addView(unread)
        }
        row.addView(initial, LinearLayout.LayoutParams(Ui.dp(c, 42), Ui.dp(c, 42)))
        row.addView(text, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
            marginStart = Ui.dp(c, 10); marginEnd = Ui.dp(c, 4)
        })
        row.addView(side)
        // Hiding these children and their descendants leaves only the row's bound description for
        // screen readers.
        listOf(initial, text, side).forEach { it.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS }
        Ui.describeActions(row, "abrir conversa", "opções do contato")
        return Holder(row, initial, name, preview, time, unread)
    }

    override fun onBindViewHolder(h: Holder, position: Int) {
        val item = getItem(position)
        val peer = item.peer
        val status = if (peer.online) "Online" else "Offline"
        h.name.text = peer.label
        // Takes the first code point of the trimmed label, so an emoji surrogate pair stays whole,
        // then uppercases it. For example " ana" gives "A", and a blank label gives "?".
        h.initial.text = peer.label.trim().takeIf(String::isNotEmpty)?.let { it.substring(0, it.offsetByCodePoints(0, 1)).uppercase() } ?: "?"
        // When the preview is missing or blank, this falls back to a line such as "@ana ·
        // Offline".
        h.preview.text = item.preview?.text?.takeUnless(String::isBlank) ?: "@${peer.username} · $status"
        h.time.text = item.preview?.time.orEmpty()
        h.unread.text = item.unread.toString()
        // With zero unread the badge is GONE and takes no space, though its text is still set.
        h.unread.visibility = if (item.unread > 0) View.VISIBLE else View.GONE
        h.row.isSelected = item.selected
        val c = h.row.context
        // The background is rebuilt on each bind because reused holders move between selected and
        // unselected rows.
        h.row.background = DmViews.selectable(c, if (item.selected) DmViews.neutral else DmViews.surface, 10)
        // Null parts are dropped, and a blank preview or an empty time is left out. A count of 1
        // gives "1 não lida", while 3 gives "3 não lidas".
        h.row.contentDescription = listOf(peer.label, "@${peer.username}", status, if (peer.isAdmin) "Administrador" else null, item.preview?.text?.takeUnless(String::isBlank), item.preview?.time?.takeUnless(String::isEmpty), if (item.unread > 0) "${item.unread} não lida${if (item.unread == 1) "" else "s"}" else null).filterNotNull().joinToString(", ")
        // Both listeners are replaced on every bind, so they always capture the currently bound
        // peer.
        h.row.setOnClickListener { open(peer) }
        h.row.setOnLongClickListener { options(peer); true }
    }

    class Holder(
        val row: LinearLayout, val initial: TextView, val name: TextView,
        val preview: TextView, val time: TextView, val unread: TextView
    ) : RecyclerView.ViewHolder(row)
}
