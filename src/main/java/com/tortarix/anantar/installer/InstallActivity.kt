/*
 * Shows the install screen, which is built in code, and runs an install or uninstall on a
 * background thread after a confirmation dialog, streaming the log into a scrolling monospace
 * view. Two flags, running and removing, together with the stored install state and Installer's
 * PC-only model set, drive refresh. refresh is the single place that sets status text, colours,
 * visibility and button enablement. Each change to the flags is followed by refresh on the UI
 * thread, and background work reaches views only through runOnUiThread.
 */
package com.tortarix.anantar.installer

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.concurrent.thread

class InstallActivity : Activity() {

    private lateinit var status: TextView
    private lateinit var hint: TextView
    private lateinit var note: TextView
    private lateinit var installButton: Button
    private lateinit var uninstallButton: Button
    private lateinit var logView: TextView
    private lateinit var scroll: ScrollView

    /**
     * True from confirmation until the worker thread finishes, whether the run succeeded or threw
     * an Exception; while true, both buttons are disabled.
     */
    private var running = false
    /**
     * Set together with running for an uninstall run; refresh uses it for the uninstall wording
     * and the BAD colour, and to keep the install button hidden.
     */
    private var removing = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keep the screen awake.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        status = Ui.text(this, R.string.status_not_installed, 18f, medium = true)
        hint = Ui.text(this, R.string.install_intro, 15f, Ui.DIM)
        note = Ui.text(this, R.string.install_note, 14f, Ui.DIM)

        installButton = Ui.button(this, R.string.install)
        installButton.setOnClickListener { confirmInstall() }
        uninstallButton = Ui.button(this, R.string.uninstall, Ui.RED)
        uninstallButton.setOnClickListener { confirmUninstall() }

        logView = TextView(this).apply {
            typeface = Typeface.MONOSPACE
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        }
        scroll = ScrollView(this).apply { addView(logView) }

        // The log scroll view gets height 0 with weight 1, so it fills whatever vertical space the
        // views above leave.
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(Ui.dp(context, 20), Ui.dp(context, 12), Ui.dp(context, 20), Ui.dp(context, 12))
            addView(Ui.header(context))
            addView(status)
            hint.setPadding(0, Ui.dp(hint.context, 6), 0, 0)
            addView(hint)
            addView(installButton, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = Ui.dp(context, 12) })
            addView(uninstallButton, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = Ui.dp(context, 12) })
            addView(note)
            addView(scroll, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f).apply { topMargin = Ui.dp(context, 12) })
        }
        setContentView(root)
    }

    override fun onResume() {
        super.onResume()
        // Refreshes at once from stored state so the screen is right before the network list
        // arrives; the second refresh picks up a changed pcOnly set.
        refresh()
        // Load the PC-only model list off the main thread, then refresh.
        thread {
            Installer.loadPcOnly()
            runOnUiThread { refresh() }
        }
    }

    private fun refresh() {
        // Both values come from this app's own preferences, not from querying the device.
        val installed = Installer.isInstalled(this)
        val version = Installer.installedVersion(this)
        // Models on the PC-only list are offered no install button.
        val pcOnly = !installed && Build.MODEL.uppercase() in Installer.pcOnly

        // Branch order matters: an active run outranks stored state. For example, not installed,
        // Build.MODEL on the list and idle gives pc_only, hides the hint, the note and the install
        // button, and hides uninstall too because removing is false.
        status.text = when {
            running && removing -> getString(R.string.uninstalling)
            running -> getString(R.string.installing)
            installed && version != null -> getString(R.string.status_installed, version)
            installed -> getString(R.string.status_installed_unknown)
            pcOnly -> getString(R.string.pc_only)
            else -> getString(R.string.status_not_installed)
        }
        // removing is only true while running, so BAD marks an uninstall in progress.
        status.setTextColor(
            when {
                removing -> Ui.BAD
                installed -> Ui.OK
                else -> Ui.GOLD
            },
        )
        hint.visibility = if (installed || pcOnly || running) View.GONE else View.VISIBLE
        note.visibility = if (installed || pcOnly) View.GONE else View.VISIBLE

        installButton.text = getString(if (running) R.string.installing else R.string.install)
        installButton.visibility = if (installed || pcOnly || removing) View.GONE else View.VISIBLE
        uninstallButton.text = getString(if (running && removing) R.string.uninstalling else R.string.uninstall)
        // Uninstall shows when installed or during an uninstall run; during an install on a fresh
        // device only the disabled install button is visible.
        uninstallButton.visibility = if (!installed && !removing) View.GONE else View.VISIBLE
        installButton.isEnabled = !running
        uninstallButton.isEnabled = !running
    }

    private fun confirmInstall() {
        AlertDialog.Builder(this)
            .setTitle(R.string.install)
            .setMessage(R.string.install_confirm)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.install) { _, _ -> start(uninstall = false) }
            .show()
    }

    private fun confirmUninstall() {
        AlertDialog.Builder(this)
            .setTitle(R.string.uninstall)
            .setMessage(R.string.uninstall_confirm)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.uninstall) { _, _ -> start(uninstall = true) }
            .show()
    }

    private fun start(uninstall: Boolean) {
        running = true
        removing = uninstall
        refresh()
        // Cleared after refresh, so each run's log starts empty.
        logView.text = ""
        thread {
            try {
                // The installer's callback runs on this worker thread; out hops to the UI thread.
                val installer = Installer(this) { out(it) }
                if (uninstall) installer.uninstall() else installer.install()
            } catch (e: Exception) {
                Log.e("AnantarInstaller", "failed", e)
                out("\n${getString(R.string.log_error, e.message ?: e.toString())}\n")
            }
            // Runs after either path, so the buttons are enabled again after a failure as well.
            runOnUiThread {
                running = false
                removing = false
                refresh()
            }
        }
    }

    /**
     * Callable from any thread. The scroll is posted so it runs after the appended text has been
     * laid out; scrolling directly could stop short of the new last line.
     */
    private fun out(text: String) = runOnUiThread {
        logView.append(text)
        scroll.post { scroll.fullScroll(ScrollView.FOCUS_DOWN) }
    }
}
