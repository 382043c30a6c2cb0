/*
 * Runs the install and uninstall flows of InstallActivity against DeviceStub and WebStub, along
 * with the paths where they fail. Before each test both servers are started, root is reset and the
 * module folder is deleted; after each test the production flag, the adbd server and the served
 * folder are put back, so a test that changes them doesn't leak into the next. run() clicks a
 * button, confirms the dialog, waits until the status line leaves its in-progress text, and
 * returns the log from the only ScrollView.
 */
package com.tortarix.anantar.installer

import android.app.Activity
import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBuild
import stubs.DeviceStub
import stubs.WebStub
import java.io.File

@RunWith(RobolectricTestRunner::class)
class InstallActivityTest {
    @get:Rule val temp = TemporaryFolder()
    private val context = RuntimeEnvironment.getApplication()
    /**
     * DeviceStub runs shell: commands on this machine, so the module the install writes ends up at
     * this local path, where the tests check it and delete it.
     */
    private val module = File("/data/adb/modules/root_module")

    private fun string(res: Int, vararg args: Any) = context.getString(res, *args)

    @Before
    fun startStubs() {
        DeviceStub.start()
        WebStub.start()
        // Each test starts without root, so the install must ask for it through root: first.
        DeviceStub.root = false
        module.deleteRecursively()
    }

    @After
    fun resetStubs() {
        DeviceStub.production = false
        // A test may have stopped the adbd server, so it is started again here; start() does
        // nothing if it is already running.
        DeviceStub.start()
        WebStub.root = File("stubs/www")
    }

    private fun launch(): Activity = Robolectric.buildActivity(InstallActivity::class.java).setup().get()

    /** The status line, below the header. */
    private fun status(activity: Activity) =
        (activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(1) as TextView

    /** Clicks [button], confirms, waits for the job, and returns the log. */
    private fun run(activity: Activity, button: Int): String {
        activity.textView(string(button)).performClick()
        // The job starts only when the confirmation dialog's positive button is pressed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val status = status(activity)
        // The wait ends on any other status text, so both a finished job and one that failed
        // return the log.
        await { status.text != string(R.string.installing) && status.text != string(R.string.uninstalling) }
        // single() fails if the screen holds no ScrollView or more than one.
        return (views(activity.window.decorView).filterIsInstance<ScrollView>().single().getChildAt(0) as TextView).text.toString()
    }

    @Test
    fun installThenUninstall() {
        val activity = launch()
        val log = run(activity, R.string.install)
        // The test expects version 1.2.0 from the files WebStub serves and the literal line
        // "Debloat script ran" from the debloat script's output.
        for (step in listOf(string(R.string.log_rooting), string(R.string.log_available, "1.2.0"), "Debloat script ran", string(R.string.log_done)))
            assertTrue(log, step in log)
        assertTrue(File(module, "module.prop").isFile)
        activity.textView(string(R.string.status_installed, "1.2.0"))

        assertTrue(string(R.string.log_done) in run(activity, R.string.uninstall))
        // The test expects uninstalling to leave a remove file in the module folder, not to delete
        // the folder.
        assertTrue(File(module, "remove").isFile)
        activity.textView(string(R.string.status_not_installed))
        assertEquals(View.GONE, activity.textView(string(R.string.uninstall)).visibility)
    }

    @Test
    fun pcOnlyModelGetsNoInstallButton() {
        // The test expects this model to be treated as PC-only, which hides Install.
        ShadowBuild.setModel("Pixel Tablet")
        val activity = launch()
        await { status(activity).text == string(R.string.pc_only) }
        assertEquals(View.GONE, activity.textView(string(R.string.install)).visibility)
    }

    @Test
    fun failuresShowTheirErrors() {
        // Each case launches a new activity, so the log holds only that attempt's output.
        fun assertInstallFails(error: Int) = run(launch(), R.string.install).let { assertTrue(it, string(error) in it) }
        // With production set, root: is refused, which should give err_no_adb_root.
        DeviceStub.production = true
        assertInstallFails(R.string.err_no_adb_root)
        DeviceStub.production = false

        // With the server stopped, connecting fails, which should give err_wireless_off; the
        // server is started again straight after so the next case can reach adbd.
        DeviceStub.stop()
        assertInstallFails(R.string.err_wireless_off)
        DeviceStub.start()

        val www = temp.newFolder()
        WebStub.root.copyRecursively(www)
        // Changes the start of a quoted value beginning "365c to "0000 in a copy of
        // installer.json, so the downloaded script no longer matches its checksum and
        // err_debloat_checksum should appear.
        File(www, "downloads.example/installer.json").run { writeText(readText().replace("\"365c", "\"0000")) }
        WebStub.root = www
        assertInstallFails(R.string.err_debloat_checksum)
    }
}
