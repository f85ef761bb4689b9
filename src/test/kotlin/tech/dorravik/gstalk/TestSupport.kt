package tech.dorravik.gstalk

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** Runs the main looper (where Core's coroutines resume) until [done] holds, or fails after [ms]. */
fun waitFor(ms: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + ms
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out waiting" }
        Thread.sleep(15)
    }
}

/** Every visible text (and hint) under a view. */
fun View.texts(): List<String> {
    if (visibility != View.VISIBLE) return emptyList()
    val own = (this as? TextView)?.let { listOfNotNull(it.text?.toString(), it.hint?.toString()) }.orEmpty().filter { it.isNotBlank() }
    return own + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).texts() } else emptyList()
}
