/*
 * Renders a chat feed as a RecyclerView list of message bubbles. ListAdapter diffs each submitted
 * FeedItem list by key for identity and by full equality for content, so only changed rows rebind.
 * onCreateViewHolder builds a full-width row holding one focusable bubble with body and time
 * labels. onBindViewHolder aligns and colours that bubble by sender, fills its text and spoken
 * description, and sends taps to the audio or options callbacks given to the constructor.
 */
package tech.dorravik.gstalk

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

class DmBubbles(
    private val audio: (FeedItem) -> Unit,
    private val options: (Message) -> Unit
) : ListAdapter<FeedItem, DmBubbles.Holder>(object : DiffUtil.ItemCallback<FeedItem>() {
    override fun areItemsTheSame(old: FeedItem, item: FeedItem) = old.key == item.key
    override fun areContentsTheSame(old: FeedItem, item: FeedItem) = old == item
}) {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val c = parent.context
        val row = FrameLayout(c).apply {
            // The row spans the list width while the bubble inside is sized by its content.
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            DmViews.pad(this, 8, 3)
        }
        val body = DmViews.label(c, 16f)
        val time = DmViews.label(c, 12f, DmViews.muted).apply { gravity = Gravity.END }
        val bubble = Ui.vertical(c, 0).apply {
            isFocusable = true
            minimumHeight = Ui.dp(c, 48)
            minimumWidth = Ui.dp(c, 56)
            gravity = Gravity.CENTER_VERTICAL
            DmViews.pad(this, 12, 7)
            addView(body); addView(time)
            // The labels are hidden from accessibility so the bubble's combined
            // contentDescription, set at bind, is read as one unit.
            body.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            time.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        row.addView(bubble)
        return Holder(row, bubble, body, time)
    }

    override fun onBindViewHolder(h: Holder, position: Int) {
        val item = getItem(position)
        // Messages sent by the signed-in user are aligned to the end side
        val own = item.senderId != null && item.senderId == Core.me.value?.id
        val c = h.row.context
        // New params are set on every bind because recycled holders switch between own and others'
        // messages. For an own message, gravity is END and a 32 start margin stops the bubble from
        // reaching the start edge.
        h.bubble.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, if (own) Gravity.END else Gravity.START).apply {
            val side = Ui.dp(c, 32)
            if (own) marginStart = side else marginEnd = side
        }
        h.bubble.background = DmViews.selectable(c, if (own) DmViews.selection else DmViews.surface, 12)
        // Audio items show a fixed label instead of their text.
        h.body.text = if (item.isAudio) "▶   Mensagem de voz" else item.text
        h.time.text = item.time
        // Empty parts are dropped, so author "", text "Oi" and time "10:00" give "Oi, 10:00".
        h.bubble.contentDescription = listOf(item.author, item.text, item.time).filter { it.isNotEmpty() }.joinToString(", ")
        // Playback takes precedence over message options, and an item with neither does nothing on
        // tap.
        h.bubble.setOnClickListener {
            when {
                item.isAudio -> audio(item)
                item.msg != null -> options(item.msg)
            }
        }
        // A long press on audio goes to AudioUi.options rather than a constructor callback. When
        // there is no action the listener is null, and returning true consumes the press.
        h.bubble.setOnLongClickListener(when {
            item.isAudio -> View.OnLongClickListener { AudioUi.options(c, item); true }
            item.msg != null -> View.OnLongClickListener { options(item.msg); true }
            else -> null
        })
        // The action labels mirror the click and long-click branches above, and the second label
        // is null when there is no long-press action.
        Ui.describeActions(h.bubble, if (item.isAudio) "reproduzir ou pausar" else "opções da mensagem", if (item.isAudio) "opções do áudio" else if (item.msg != null) "opções da mensagem" else null)
    }

    class Holder(val row: FrameLayout, val bubble: LinearLayout, val body: TextView, val time: TextView) : RecyclerView.ViewHolder(row)
}
