package tech.dorravik.gstalk

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The start command's host: the relay stand-in on 127.0.0.1, then MainActivity in Robolectric, printing the screen. */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @Test
    fun run() {
        host.AndroidKeyStoreStandIn.install()
        val relay = relay.RelayServer().start()
        Prefs(RuntimeEnvironment.getApplication()).serverUrl = relay.url
        println("relay stand-in at ${relay.url}")
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val root = act.window.decorView
        waitFor { root.texts().isNotEmpty() }
        // Measured and laid out at a fixed 1080 by 1920 pixels before printing.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920)
        print(root, "")
        relay.stop()
    }

    private fun print(v: View, indent: String) {
        // A hidden view is skipped together with all of its children, because the return comes
        // before the recursion.
        if (v.visibility != View.VISIBLE) return
        // Text and hint are joined by " / " with blanks dropped; a view with neither prints only
        // its class name.
        val text = (v as? TextView)?.let { t -> listOf(t.text, t.hint).filter { !it.isNullOrBlank() }.joinToString(" / ") }
        println("$indent${v.javaClass.simpleName}" + (if (text.isNullOrEmpty()) "" else " \"$text\""))
        if (v is ViewGroup) for (i in 0 until v.childCount) print(v.getChildAt(i), "$indent  ")
    }
}

fun main() {
    val result = JUnitCore.runClasses(AppLauncher::class.java)
    result.failures.forEach { println(it.trace) }
    System.exit(if (result.wasSuccessful()) 0 else 1)
}
