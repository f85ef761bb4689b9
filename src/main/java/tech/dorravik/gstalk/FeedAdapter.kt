/*
 * Shows feed items as plain text rows in a RecyclerView, one TextView per item. Each row's text,
 * click and long-click behavior and spoken actions depend on whether the item is system, audio or
 * an actionable message.
 */
package tech.dorravik.gstalk

import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView

class FeedAdapter(
    private val onAudio: (FeedItem) -> Unit,
    private val onOptions: ((FeedItem) -> Unit)? = null,
) : RecyclerView.Adapter<FeedAdapter.Holder>() {
    var items = emptyList<FeedItem>()
        private set

    class Holder(val view: TextView) : RecyclerView.ViewHolder(view)

    /**
     * Rebinds the whole list and scrolls to the end only when the list grew; for example, going
     * from 3 to 4 items scrolls to position 3, while an equal or shorter list keeps the scroll
     * position.
     */
    fun submit(list: List<FeedItem>, recycler: RecyclerView) {
        val appended = list.size > items.size
        items = list
        notifyDataSetChanged()
        if (appended && list.isNotEmpty()) {
            recycler.scrollToPosition(list.size - 1)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(
            TextView(parent.context).apply {
                textSize = 16f
                setTextColor(Appearance.palette(parent.context).text)
                minHeight = Ui.dp(parent.context, 48)
                setPadding(
                    Ui.dp(parent.context, 10),
                    Ui.dp(parent.context, 6),
                    Ui.dp(parent.context, 10),
                    Ui.dp(parent.context, 6),
                )
                layoutParams =
                    RecyclerView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                    )
            })

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        // Appends ", time" only when a time is present, so rows without one get no trailing comma.
        val time = if (item.time.isNotEmpty()) ", ${item.time}" else ""
        holder.view.text =
            when {
                item.system -> item.text
                item.isAudio -> "${item.author}: ${item.text}$time. Toque para ouvir."
                else -> "${item.author}: ${item.text}$time"
            }
        // A message row gets actions only when a handler was supplied and the item carries a
        // message.
        val messageActions = onOptions != null && item.msg != null
        if (item.isAudio) {
            holder.view.isClickable = true
            holder.view.setOnClickListener { onAudio(item) }
            Ui.describeActions(holder.view, "reproduzir ou pausar", "op\u00e7\u00f5es do \u00e1udio")
        } else if (messageActions) {
            holder.view.isClickable = true
            holder.view.setOnClickListener { onOptions?.invoke(item) }
            Ui.describeActions(holder.view, "op\u00e7\u00f5es da mensagem", null)
        } else {
            // Holders are recycled, so a plain row must clear the click listener and accessibility
            // delegate left by an earlier audio or message row.
            holder.view.isClickable = false
            holder.view.setOnClickListener(null)
            ViewCompat.setAccessibilityDelegate(holder.view, null)
        }
        // Long-press on audio opens the audio options instead of onOptions; message rows reuse
        // onOptions, and other rows clear any old handler.
        if (item.isAudio) {
            holder.view.setOnLongClickListener {
                AudioUi.options(holder.view.context, item)
                true
            }
        } else if (messageActions) {
            holder.view.setOnLongClickListener {
                onOptions?.invoke(item)
                true
            }
        } else {
            holder.view.setOnLongClickListener(null)
        }
    }

    override fun getItemCount() = items.size
}
