/*
 * Maps the stored theme name to colors and a style resource, then walks a view tree to recolor
 * text, set spacing and install a focus outline. Each view is stamped with a theme/spacing/focus
 * key, so later walks skip views already styled for the current preferences but still descend into
 * their children. watch repeats the walk after every global layout so that views added later get
 * styled too. dialog applies the same walk to an AlertDialog's window.
 */
package tech.dorravik.gstalk

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.materialswitch.MaterialSwitch

/** Aplica tema, espaçamento de texto, realce de foco e movimento reduzido às views. */
object Appearance {
    /** Paleta de cores para cada modo de aparência. */
    fun palette(theme: String): Palette = when (theme) {
        "hc-white" -> Palette(
            Color.BLACK, Color.BLACK, Color.WHITE, Color.WHITE,
            Color.WHITE, Color.rgb(32, 32, 32),
        )
        "hc-light" -> Palette(
            Color.WHITE, Color.WHITE, Color.BLACK, Color.BLACK,
            Color.rgb(0, 77, 64), Color.rgb(220, 240, 235),
        )
        "hc-yellow" -> Palette(
            Color.BLACK, Color.BLACK, Color.YELLOW, Color.YELLOW,
            Color.YELLOW, Color.rgb(35, 35, 0),
        )
        else -> Palette(
            Color.rgb(16, 23, 35), Color.rgb(26, 36, 52), Color.rgb(244, 247, 252),
            Color.rgb(204, 214, 228), Color.rgb(135, 240, 197), Color.rgb(36, 66, 56),
        )
    }

    /**
     * Reads the current theme from Prefs on each call, and unknown names get the default dark
     * palette.
     */
    fun palette(ctx: Context): Palette = palette(Prefs(ctx).theme)

    /**
     * Unknown or unset theme names fall back to the base style, matching the else branch of
     * palette.
     */
    fun theme(p: Prefs): Int = when (p.theme) {
        "hc-white" -> R.style.Theme_GSTalk_White
        "hc-light" -> R.style.Theme_GSTalk_Light
        "hc-yellow" -> R.style.Theme_GSTalk_Yellow
        else -> R.style.Theme_GSTalk
    }

    fun decorate(root: View) {
        val p = Prefs(root.context)
        val palette = palette(p.theme)
        // Changing any of these three preferences changes the stamp, which forces every view to be
        // restyled on the next walk.
        val stamp = "${p.theme}:${p.textSpacing}:${p.ultraFocus}"
        fun visit(v: View) {
            val mustUpdate = v.getTag(R.id.appearance_stamp) != stamp
            if (mustUpdate) {
                v.setTag(R.id.appearance_stamp, stamp)
                // Skips text smaller than 4sp, since textSize is in pixels and the threshold is
                // scaled to match: at scaledDensity 2, views under 8px are left alone.
                if (v is TextView && v.textSize > 4 * v.resources.displayMetrics.scaledDensity) {
                    // Material buttons and switches keep their own text colors.
                    if (v !is MaterialButton && v !is MaterialSwitch) v.setTextColor(palette.text)
                    (v as? EditText)?.setHintTextColor(palette.muted)
                    v.letterSpacing = if (p.textSpacing) .04f else 0f
                    v.setLineSpacing(if (p.textSpacing) Ui.dp(v.context, 4).toFloat() else 0f,
                        if (p.textSpacing) 1.4f else 1f)
                }
                (v as? ImageButton)?.imageTintList = android.content.res.ColorStateList.valueOf(palette.text)
                // With ultraFocus off, the foreground is set to null, which removes any outline
                // set earlier.
                if (v.isFocusable || v.isClickable) {
                    val foreground: Drawable? = if (p.ultraFocus) {
                        StateListDrawable().apply {
                            addState(intArrayOf(android.R.attr.state_focused),
                                GradientDrawable().apply {
                                    setColor(Color.TRANSPARENT); setStroke(Ui.dp(v.context, 5), palette.accent)
                                })
                            // Estado padrão: transparente, sem realce.
                            addState(intArrayOf(), android.graphics.drawable.ColorDrawable(Color.TRANSPARENT))
                        }
                    } else {
                        null
                    }
                    v.foreground = foreground
                }
            }
            if (v is ViewGroup) for (i in 0 until v.childCount) visit(v.getChildAt(i))
        }
        visit(root)
    }

    fun watch(root: View) {
        decorate(root)
        // The listener runs after every layout pass, and the stamp keeps those repeat walks from
        // restyling views that are already up to date.
        root.viewTreeObserver.addOnGlobalLayoutListener { decorate(root) }
    }

    /** Aplica as mesmas preferências de movimento e decoração a janelas separadas. */
    fun dialog(dialog: AlertDialog): AlertDialog {
        dialog.window?.let { window ->
            if (Prefs(dialog.context).reducedMotion) {
                // Zero clears the window animations when reduced motion is on.
                window.setWindowAnimations(0)
            }
            watch(window.decorView)
        }
        return dialog
    }
}
