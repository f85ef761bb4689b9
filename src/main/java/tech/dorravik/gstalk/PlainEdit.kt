/*
 * Provides a helper that builds an EditText with the given hint.
 */
package tech.dorravik.gstalk

import android.content.Context
import android.widget.EditText

fun plainEdit(ctx: Context, hint: String): EditText = EditText(ctx).apply {
    this.hint = hint
}
