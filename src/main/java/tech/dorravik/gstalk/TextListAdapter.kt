/*
 * Shows any list as rows of text built in code, one TextView per row. The caller assigns items,
 * which replaces the whole list and redraws every row. onCreateViewHolder styles each new row and
 * sets its accessibility action labels. onBindViewHolder then sets the text and tap handlers each
 * time a recycled row is given a position.
 */
package tech.dorravik.gstalk

import android.view.KeyEvent
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * Generic adapter: renders each item as a single [TextView] whose text is
 * provided by [describe], and dispatches tap/long-press via [onClick]/[onLong].
 */
class TextListAdapter<T>(
    private val describe: (T) -> String,
    private val onClick: (T) -> Unit,
    private val clickLabel: String? = null,
    private val onLong: ((T) -> Unit)? = null,
    private val longLabel: String? = null
) : RecyclerView.Adapter<TextListAdapter.Holder>() {

    class Holder(val view: TextView) : RecyclerView.ViewHolder(view)

    /**
     * Changes appear only when a new list is assigned, because mutating the old list calls no
     * notify; every assignment refreshes all rows without diffing.
     */
    var items: List<T> = emptyList()
        set(value) { field = value; notifyDataSetChanged() }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val c = parent.context
        val tv = TextView(c).apply {
            textSize = 17f
            setTextColor(Appearance.palette(c).text)
            // Keeps every row at least 52 dp tall, so it stays an easy touch target.
            minHeight = Ui.dp(c, 52)
            gravity = android.view.Gravity.CENTER_VERTICAL
            setPadding(Ui.dp(c, 12), Ui.dp(c, 8), Ui.dp(c, 12), Ui.dp(c, 8))
            isClickable = true
            isFocusable = true
            // Shift+F10 = context menu for this list item (accessible
            // long-press).
            setOnKeyListener { v, keyCode, event ->
                if (event.action == KeyEvent.ACTION_DOWN &&
                    keyCode == KeyEvent.KEYCODE_F10 && event.isShiftPressed
                ) v.performLongClick() else false
            }
            // Reads the theme's selectable-item background so rows show touch feedback, then
            // recycles the TypedArray once the drawable is taken.
            val a = c.obtainStyledAttributes(intArrayOf(android.R.attr.selectableItemBackground))
            background = a.getDrawable(0)
            a.recycle()
            layoutParams = RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT)
        }
        // The long-press label is passed only when onLong exists, so no long-press action is
        // announced for rows that cannot handle it.
        Ui.describeActions(tv, clickLabel, if (onLong != null) longLabel else null)
        return Holder(tv)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        holder.view.text = describe(item)
        // The listeners capture the item for this binding and are replaced on every bind, so a
        // recycled row never acts on an item it showed earlier.
        holder.view.setOnClickListener { onClick(item) }
        if (onLong != null) {
            holder.view.setOnLongClickListener { onLong.invoke(item); true }
        } else {
            holder.view.setOnLongClickListener(null)
        }
    }

    override fun getItemCount(): Int = items.size
}
