/*
 * Drives ChecklistActivity under Robolectric and checks four things: with every check passing,
 * Next is enabled and opens InstallActivity; with developer options off, the activity shows a hint
 * and a button that opens Settings; the heart opens a donation dialog; and every R field agrees
 * with the built resource table. setting() writes the Settings.Global integers that the checks are
 * expected to read. launch() runs the activity through setup(), so its checks start just as they
 * would when it is shown.
 */
package com.tortarix.anantar.installer

import android.app.Activity
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.WebStub

@RunWith(RobolectricTestRunner::class)
class ChecklistActivityTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun setting(name: String, value: Int) = Settings.Global.putInt(context.contentResolver, name, value)

    private fun launch(): Activity = Robolectric.buildActivity(ChecklistActivity::class.java).setup().get()

    @Test
    fun allChecksPassAndNextOpensInstall() {
        // WebStub answers the Internet and server checks; start() does nothing when the server is
        // already up, so earlier tests don't get in the way.
        WebStub.start()
        val cm = context.getSystemService(ConnectivityManager::class.java)
        // The active network is given a Wi-Fi transport so that the Wi-Fi check passes.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        })
        setting(Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1)
        // This setting is written by its literal key rather than through a Settings constant.
        setting("adb_wifi_enabled", 1)
        val activity = launch()
        val next = activity.textView(context.getString(R.string.next))
        // The checks finish off the main thread, so the test polls with await until Next is
        // enabled instead of reading it right away.
        await { next.isEnabled }
        for (check in listOf(R.string.check_wifi, R.string.check_internet, R.string.check_server, R.string.check_dev, R.string.check_adb))
            // textView throws when no text matches, so each lookup on its own asserts that the row
            // shows the tick.
            activity.textView("✓ " + context.getString(check))
        next.performClick()
        assertEquals(InstallActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun developerOptionsOffShowsHintAndSettingsButton() {
        setting(Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0)
        val activity = launch()
        // Runs the main looper's queued work, so the results the checks posted reach the views
        // before they are read.
        shadowOf(Looper.getMainLooper()).idle()
        val label = activity.textView("✗ " + context.getString(R.string.check_dev))
        // This depends on the layout's shape: the label sits in a column whose second child is the
        // hint, and that column's parent row has the Settings button as its second child.
        val text = label.parent as LinearLayout
        assertEquals(View.VISIBLE, text.getChildAt(1).visibility)
        val open = (text.parent as LinearLayout).getChildAt(1)
        assertEquals(View.VISIBLE, open.visibility)
        open.performClick()
        // The test expects the Settings intent to carry build_number under this extra, pointing
        // the user at the build number entry.
        assertEquals("build_number", shadowOf(activity).nextStartedActivity.getStringExtra(":settings:fragment_args_key"))
        assertFalse(activity.textView(context.getString(R.string.next)).isEnabled)
    }

    @Test
    fun heartOpensDonateDialog() {
        launch().textView("♥").performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        // Walks the whole dialog tree, so the QR image is found wherever the dialog's layout puts
        // it.
        assertTrue(views(dialog.window!!.decorView).filterIsInstance<ImageView>()
            .any { it.drawable != null && shadowOf(it.drawable).createdFromResId == R.drawable.donate_qr })
    }

    @Test
    fun resourceIdsMatchTheBuiltTable() {
        // Covers every nested R class and each of its fields. getIdentifier gives 0 for a name it
        // doesn't know, and the field name is used as the assertion message, so a failure names
        // the resource.
        for (type in R::class.java.classes) for (field in type.fields)
            assertEquals(field.name, field.getInt(null), context.resources.getIdentifier(field.name, type.simpleName, context.packageName))
    }
}
