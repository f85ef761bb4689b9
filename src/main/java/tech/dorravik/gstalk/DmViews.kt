/*
 * Gathers shared view helpers for the conversation screen: colors pulled from the current
 * appearance palette, rounded backgrounds with focus and press states, and ready-made labels and
 * icon buttons. Colors are read through getters, so each call reflects the palette at that moment.
 * The shape, selectable and icon methods build on one another, so icon buttons share the same
 * rounded, accent-outlined feedback.
 */
package tech.dorravik.gstalk

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

object DmViews {
    /**
     * A getter, not a stored value, so every access asks Appearance for the palette again and a
     * theme change is picked up without rebuilding this object.
     */
    private val palette get() = Appearance.palette(Core.app)
    val ink get() = palette.text
    val muted get() = palette.muted
    val accent get() = palette.accent
    val selection get() = palette.selection
    val canvas get() = palette.background
    val neutral get() = palette.surface
    /**
     * Both line and muted resolve to the same palette color.
     */
    val line get() = palette.muted
    val surface get() = palette.surface

    fun shape(ctx: Context, color: Int, radius: Int, stroke: Int? = null) =
        GradientDrawable().apply {
            setColor(color)
            cornerRadius = Ui.dp(ctx, radius).toFloat()
            // The stroke argument sets only the outline color; its width is always 2 dp.
            stroke?.let { setStroke(Ui.dp(ctx, 2), it) }
        }

    /**
     * A StateListDrawable uses the first state set that matches, so focus wins over press, and the
     * empty set must stay last as the default fallback.
     */
    fun selectable(ctx: Context, color: Int, radius: Int) =
        StateListDrawable().apply {
            addState(
                intArrayOf(android.R.attr.state_focused),
                shape(ctx, color, radius, accent),
            )
            addState(intArrayOf(android.R.attr.state_pressed), shape(ctx, selection, radius, accent))
            addState(intArrayOf(), shape(ctx, color, radius))
        }

    fun label(ctx: Context, size: Float, color: Int = ink) =
        TextView(ctx).apply {
            textSize = size
            setTextColor(color)
        }

    fun icon(ctx: Context, res: Int, label: String, onClick: () -> Unit) =
        ImageButton(ctx).apply {
            setImageResource(res)
            imageTintList = ColorStateList.valueOf(ink)
            contentDescription = label
            tooltipText = label
            // Only focus and press states show.
            background = selectable(ctx, Color.TRANSPARENT, 24)
            layoutParams =
                LinearLayout.LayoutParams(
                    Ui.dp(ctx, 48),
                    Ui.dp(ctx, 48),
                )
            setOnClickListener { onClick() }
        }

    fun pad(view: View, horizontal: Int, vertical: Int) {
        view.setPadding(
            Ui.dp(view.context, horizontal),
            Ui.dp(view.context, vertical),
            Ui.dp(view.context, horizontal),
            Ui.dp(view.context, vertical),
        )
    }
}
