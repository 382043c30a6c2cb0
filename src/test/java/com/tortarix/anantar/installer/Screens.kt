/*
 * Helpers shared by the activity tests. views() flattens a view tree, textView() finds a text view
 * by its prefix and throws when there is none, and await() runs the main looper while background
 * threads work until a condition holds.
 */
package com.tortarix.anantar.installer

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Every view under [root], depth first. */
fun views(root: View): List<View> =
    listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

/** The first text view whose text starts with [prefix]. */
fun Activity.textView(prefix: String): TextView =
    views(window.decorView).filterIsInstance<TextView>().first { it.text.startsWith(prefix) }

/** Runs the main looper, a second of its clock at a time, while the app's threads work, until [done]. */
fun await(seconds: Int = 40, done: () -> Boolean) {
    // The deadline uses wall-clock time, because the looper's clock moves only when idleFor
    // advances it.
    val end = System.currentTimeMillis() + seconds * 1000L
    while (!done() && System.currentTimeMillis() < end) {
        // The sleep gives the app's background threads real time to run; idleFor then moves the
        // looper's clock one second, which runs any delayed posts that came due. With the default
        // 40 seconds each round lasts at least 100 ms, so there are at most about 400 rounds.
        Thread.sleep(100)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }
    // done() is checked once more, so a condition that becomes true right at the deadline still
    // passes.
    assertTrue("timed out", done())
}
