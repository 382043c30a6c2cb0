/*
 * Shows a screen of five pass/fail rows and a Next button that opens InstallActivity only once
 * every row passes. A self-rescheduling main-thread poll reads Wi-Fi state and two global settings
 * each second, and combines them with two flags that a background thread sets from HTTP probes
 * every five seconds. onResume starts both loops and onPause stops both, so the checks run only
 * while the screen is in the foreground.
 */
package com.tortarix.anantar.installer

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout

import java.net.HttpURLConnection
import java.net.URL

import kotlin.concurrent.thread

/**
 * Gates on Wi-Fi, Internet, the app server, Developer Settings and ADB debugging.
 * Nothing proceeds until all are satisfied.
 */
class ChecklistActivity : Activity() {
    private lateinit var wifiRow: CheckRow
    private lateinit var netRow: CheckRow
    private lateinit var serverRow: CheckRow
    private lateinit var devRow: CheckRow
    private lateinit var adbRow: CheckRow
    private lateinit var next: Button

    /**
     * Bound to the main looper, so poll and refresh run on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * A new thread is started on each onResume, and onPause interrupts it.
     */
    private var probe: Thread? = null

    /** Cached probe results: populated by probe [Thread] off the main thread,
     * read by [refresh] on the UI thread. */
    @Volatile private var internetReachable = false
    @Volatile private var serverReachable = false

    /**
     * Generic URLs to check general Internet reachability.
     */
    private val GENERIC_PROBES = listOf(
        "https://cloudflare.com/cdn-cgi/trace",
        "https://www.gstatic.com/generate_204",
    )

    /**
     * Reposts itself every 1000 ms until onPause removes it. The first run after resume sees the
     * old flags, or false before any probe has finished.
     */
    private val poll = object : Runnable {
        override fun run() {
            refresh()
            handler.postDelayed(this, 1000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        val devSettings = settingsIntent(
            Settings.ACTION_DEVICE_INFO_SETTINGS, "build_number",
        )
        val adbSettings = settingsIntent(
            Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, "toggle_adb_wireless",
        )

        wifiRow = CheckRow(R.string.check_wifi, R.string.check_wifi_hint, Intent(Settings.ACTION_WIFI_SETTINGS))
        netRow = CheckRow(R.string.check_internet, R.string.check_internet_hint, null)
        serverRow = CheckRow(R.string.check_server, R.string.check_server_hint, null)
        devRow = CheckRow(R.string.check_dev, R.string.check_dev_hint, devSettings)
        adbRow = CheckRow(R.string.check_adb, R.string.check_adb_hint, adbSettings)
        // Starts disabled; only refresh enables it.
        next = Ui.button(this, R.string.next).apply {
            isEnabled = false
            setOnClickListener { startActivity(Intent(this@ChecklistActivity, InstallActivity::class.java)) }
        }

        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(Ui.dp(context, 20), Ui.dp(context, 12), Ui.dp(context, 20), Ui.dp(context, 12))
            addView(Ui.header(context))
            addView(Ui.text(context, R.string.intro, 16f).apply {
                setPadding(0, 0, 0, Ui.dp(context, 16))
            })
            addView(wifiRow); addView(netRow); addView(serverRow); addView(devRow); addView(adbRow)
            addView(
                next,
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = Ui.dp(context, 16) },
            )
            // This zero-height view with weight 1 takes the leftover height, which pushes the
            // footer to the bottom.
            addView(View(context),
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(Ui.footer(context),
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        })
    }

    /**
     * Builds a Settings intent for [action] carrying the extras that point
     * Settings at the preference [prefKey].
     */
    private fun settingsIntent(action: String, prefKey: String) = Intent(action).apply {
        // The same key goes both into a top-level extra and into the nested Bundle.
        val key = ":settings:fragment_args_key"
        putExtra(key, prefKey)
        putExtra(":settings:show_fragment_args", Bundle().apply { putString(key, prefKey) })
    }

    override fun onResume() {
        super.onResume()
        handler.post(poll)
        // Probe the network here, never in refresh() — refresh() runs on the UI
        // thread and a connection attempt can block up to the socket timeout.
        probe = thread {
            Installer.loadPcOnly()
            // An interrupt from onPause ends the loop either at this check or when the sleep below
            // throws.
            while (!Thread.currentThread().isInterrupted) {
                // Generic URLs control general Internet
                internetReachable = reachable(GENERIC_PROBES)
                // The app server is required to proceed
                serverReachable = reachable(listOf(Installer.RELEASE_URL))
                // Each round can take longer than five seconds, because every probe URL may wait
                // up to 3 s to connect and 3 s to read before it fails.
                try { Thread.sleep(5_000) } catch (e: InterruptedException) { return@thread }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        handler.removeCallbacks(poll)
        probe?.interrupt()
    }

    /** True as soon as any probe URL answers with a non-error HTTP status. */
    private fun reachable(urls: List<String>): Boolean {
        if (urls.isEmpty())
            return false

        // any stops at the first success, so the second URL is tried only when the first one
        // fails. For example, if the first URL times out after 3 s, the next one is tried.
        return urls.any {
            runCatching {
                (URL(it).openConnection() as HttpURLConnection).run {
                    requestMethod = "HEAD"
                    connectTimeout = 3_000
                    readTimeout = 3_000
                    // Redirects are not followed, so a 3xx response itself counts as reachable. A
                    // 4xx or 5xx status, or any exception such as a timeout or DNS failure, gives
                    // false.
                    instanceFollowRedirects = false
                    responseCode in 200..399
                }
            }.getOrElse { false }
        }
    }

    private fun refresh() {
        val cm = getSystemService(ConnectivityManager::class.java)
        // Null capabilities, or an active network without Wi-Fi transport, give false.
        val wifi = cm.getNetworkCapabilities(cm.activeNetwork)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
        val dev = Settings.Global.getInt(contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) == 1
        // This setting is read by its string name; when it is missing, the default 0 means off.
        val adb = Settings.Global.getInt(contentResolver, "adb_wifi_enabled", 0) == 1

        wifiRow.ok = wifi
        // The network rows also need Wi-Fi, so they turn red as soon as Wi-Fi drops, even while
        // the cached flags are still true from an earlier probe.
        netRow.ok = wifi && internetReachable
        serverRow.ok = wifi && serverReachable
        devRow.ok = dev
        adbRow.ok = adb
        next.isEnabled = wifi && internetReachable && serverReachable && dev && adb
    }

    /**
     * A row has a weighted column holding the label and hint, then an optional button that opens
     * the row's settings screen.
     */
    private inner class CheckRow(labelRes: Int, hintRes: Int, private val action: Intent?) : LinearLayout(this@ChecklistActivity) {
        private val labelText = getString(labelRes)
        private val label = Ui.text(this@ChecklistActivity, labelRes, 20f, medium = true)
        private val hint = Ui.text(this@ChecklistActivity, hintRes, 14f, color = Ui.DIM)
        private val open = Ui.button(this@ChecklistActivity, R.string.open_settings).apply {
            // With a null action, action!! throws, but the throw is caught and the button is
            // hidden in that case anyway. A missing Settings screen is caught here as well.
            setOnClickListener { try { startActivity(action!!) } catch (_: Throwable) {} }
        }

        var ok = false
            set(value) {
                field = value
                label.text = (if (value) "✓ " else "✗ ") + labelText
                label.setTextColor(if (value) Ui.OK else Ui.BAD)
                hint.visibility = if (value) GONE else VISIBLE
                // The button shows only for a failing row that has an action, so netRow and
                // serverRow never show it.
                open.visibility = if (value || action == null) GONE else VISIBLE
            }

        init {
            orientation = HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            setPadding(0, Ui.dp(context, 6), 0, Ui.dp(context, 6))
            addView(
                LinearLayout(this@ChecklistActivity).apply {
                    orientation = VERTICAL
                    addView(label); addView(hint)
                },
                LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f),
            )
            addView(open)
            // The assignment runs the setter, which draws the failing state at construction. The
            // field's default value alone would leave the label and visibility unset.
            ok = false
        }
    }
}
