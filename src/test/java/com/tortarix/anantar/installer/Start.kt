/*
 * Starts DeviceStub and WebStub and looks up the activity that the package's launch intent names.
 * It builds that activity through Robolectric with the intent and runs the main looper for six
 * one-second rounds. It then prints every shown text view, in tree order, with buttons in brackets
 * and marked when disabled.
 */
package com.tortarix.anantar.installer

import android.app.Activity
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.DeviceStub
import stubs.WebStub
import java.time.Duration

/**
 * The start (`mvn -q test -Dtest=Start`, left out of the plain test run): starts the stand-ins, opens
 * the launcher activity as Android's launcher does, lets its checks run and prints the screen.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        DeviceStub.start()
        WebStub.start()
        val app = RuntimeEnvironment.getApplication()
        // The !! fails if the manifest declares no launcher activity.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // The class is loaded by the name in the intent, so the activity the manifest marks as the
        // launcher is the one that opens.
        val activity = Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent)
            .setup().get()
        // Unlike await, this waits a fixed six rounds with no condition, so whatever state the
        // checks have reached by then is what gets printed.
        repeat(6) {
            Thread.sleep(1000)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        }
        for (view in views(activity.window.decorView)) when {
            // isShown is false when the view or any of its ancestors is hidden, so hidden rows are
            // left out.
            view !is TextView || !view.isShown -> {}
            // Button is a subclass of TextView, so it has to be matched before the plain branch
            // below.
            view is Button -> println("[ ${view.text} ]" + if (view.isEnabled) "" else " (disabled)")
            else -> println(view.text)
        }
    }
}
