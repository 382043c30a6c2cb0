/*
 * Drives install and uninstall through the device's own adbd on the loopback port. connect yields
 * a root adbd connection; install then fetches the release JSON, checks for Magisk, downloads and
 * installs the module, and optionally runs a checksum-verified debloat script. Progress goes line
 * by line to the out callback, and each failure raised through fail is an IOException carrying a
 * localized message for the caller to catch. Installed state and version live in a private
 * SharedPreferences file that the companion's readers expose to the UI, alongside the PC-only
 * model set taken from the same release JSON.
 */
package com.tortarix.anantar.installer

import android.content.Context
import android.os.Build
import com.tortarix.anantar.installer.adb.AdbClient
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.net.ConnectException
import java.net.URL
import java.security.MessageDigest

/** Runs a shell command and returns its output as a string, with carriage returns removed. */
@Throws(IOException::class)
fun sh(adb: AdbClient, cmd: String, stream: ((String) -> Unit)? = null): String {
    // Each output chunk is decoded and stripped of carriage returns on its own, then both
    // accumulated and passed to stream, so stream sees output as it arrives while the return value
    // holds all of it.
    val sb = StringBuilder()
    adb.shellCommand(cmd) { data ->
        val text = String(data, Charsets.UTF_8).replace("\r", "")
        sb.append(text)
        stream?.invoke(text)
    }
    return sb.toString()
}

/** Installs and removes the module on this device through its own adbd; each step is logged to [out]. */
class Installer(private val context: Context, private val out: (String) -> Unit) {

    fun install() {
        connect().use { root ->
            log(R.string.log_fetch_release)
            // fail returns Nothing, so the catch branch type-checks as the JSONObject; any
            // exception while fetching or parsing becomes err_fetch.
            val release = try { release() } catch (e: Exception) { fail(R.string.err_fetch) }
            val version = release.optString("version", null)
            log(R.string.log_available, version)
            // Blank output means no usable magisk binary; this returns normally without an error,
            // so the activity shows only the setup hints and nothing is recorded.
            if (root.sh("magisk -v 2>/dev/null").isBlank()) {
                log(R.string.log_magisk_setup)
                log(R.string.log_magisk_setup_hint)
                return
            }
            log(R.string.log_downloading)
            val module = download(release.getString("module"), "module.zip")
            log(R.string.log_downloaded)
            log(R.string.log_installing_module)
            root.sh("magisk --install-module ${module.absolutePath}", out)
            // Recorded right after the module command and before the debloat step, so a later
            // download or checksum failure still leaves the module marked installed.
            prefs(context).edit().putBoolean(KEY_INSTALLED, true).putString(KEY_VERSION, version).apply()
            log(R.string.log_magisk_pending)
            // A release without a debloat entry skips the script but still ends with the installed
            // and done lines.
            if (!release.has("debloat")) {
                log(R.string.log_debloat_skip)
            } else {
                val script = download(release.getString("debloat"), "debloat.sh")
                // Hex digest of the downloaded bytes, two lower-case digits per byte; it is
                // compared case-insensitively with debloat_sha256, and the script runs only when
                // they match.
                val sha256 = MessageDigest.getInstance("SHA-256").digest(script.readBytes())
                    .joinToString("") { "%02x".format(it) }
                if (!sha256.equals(release.optString("debloat_sha256"), ignoreCase = true))
                    fail(R.string.err_debloat_checksum)
                log(R.string.log_remount)
                // A remount reply mentioning reboot ends this run after requesting a reboot,
                // without running the script or logging the installed line.
                if ("reboot" in root.service("remount:")) {
                    log(R.string.log_remount_restart)
                    // adbd goes down with the device, so the reply may be a dropped connection.
                    runCatching { root.service("reboot:") }
                    return
                }
                log(R.string.log_debloat)
                root.sh("sh ${script.absolutePath}", out)
            }
            log(R.string.log_installed, version)
            log(R.string.log_done)
        }
    }

    fun uninstall() {
        connect().use { root ->
            log(R.string.log_uninstalling)
            // Magisk removes a module whose directory holds a remove file at the next boot; the
            // preferences are cleared right away, so the UI shows not installed before that
            // reboot.
            root.sh("touch /data/adb/modules/$MODULE_ID/remove")
            prefs(context).edit().clear().apply()
            log(R.string.log_magisk_pending)
            log(R.string.log_done)
        }
    }

    /** Connects to this device's adbd and makes it run as root. */
    private fun connect(): AdbRoot {
        log(R.string.log_connect)
        val root = AdbRoot(AdbClient("127.0.0.1", 5555, context.filesDir))
        // Any failure below closes the connection before rethrowing; on success the caller owns it
        // and closes it through use.
        try {
            log(R.string.log_device, Build.MODEL, Build.VERSION.RELEASE)
            // Devices below Android 11 (API level R) are rejected before root is requested.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) fail(R.string.err_unsupported)
            log(R.string.log_root_request)
            // A refused loopback connection is reported as err_wireless_off; other replies are
            // matched by substring below, and an unrecognised one is quoted in err_root_failed.
            val answer = try { root.service("root:") } catch (e: ConnectException) { fail(R.string.err_wireless_off) }
            when {
                "already running as root" in answer -> log(R.string.log_root_already)
                "cannot run as root" in answer -> fail(R.string.err_no_adb_root)
                "restarting adbd as root" in answer -> {
                    log(R.string.log_rooting)
                    awaitRoot(root)
                }
                else -> fail(R.string.err_root_failed, answer.trim())
            }
        } catch (e: Exception) {
            root.close()
            throw e
        }
        return root
    }

    /** Asks again each second until adbd is back as root, for about 30 s. */
    private fun awaitRoot(root: AdbRoot) {
        // down makes the wait message appear once, however many attempts fail with IOException;
        // other exceptions escape at once.
        var down = false
        // Each attempt sleeps first to give adbd time to restart, so the limit is 30 tries over at
        // least 30 seconds plus the time the calls take.
        repeat(30) {
            Thread.sleep(1000)
            try {
                if ("already running as root" in root.service("root:")) return
            } catch (e: IOException) {
                if (!down) log(R.string.log_wait_network)
                down = true
            }
        }
        fail(R.string.err_root_timeout)
    }

    private fun download(url: String, name: String): File {
        // The whole body is read into memory; the file keeps a fixed name in cacheDir and is
        // overwritten on each run.
        val bytes = try { URL(url).readBytes() } catch (e: IOException) { fail(R.string.err_download) }
        return File(context.cacheDir, name).apply {
            try { writeBytes(bytes) } catch (e: IOException) { fail(R.string.err_write) }
        }
    }

    /**
     * Formats the string resource with args and adds a newline, so each call produces one log
     * line.
     */
    private fun log(res: Int, vararg args: Any?) = out(context.getString(res, *args) + "\n")

    private fun fail(res: Int, vararg args: Any?): Nothing = throw IOException(context.getString(res, *args))

    companion object {
        const val RELEASE_URL = "https://downloads.example/installer.json"
        /** The id in the module zip's module.prop. */
        private const val MODULE_ID = "root_module"
        private const val KEY_INSTALLED = "installed"
        private const val KEY_VERSION = "version"

        /** PC-only models in upper case; empty until [loadPcOnly] succeeds. */
        @Volatile var pcOnly: Set<String> = emptySet()
            private set

        // Fetched anew on each call, so install and loadPcOnly each download the JSON separately.
        private fun release() = JSONObject(URL(RELEASE_URL).readText())

        /** Runs on bare threads, so a failure keeps the last list and throws nothing. */
        fun loadPcOnly() {
            runCatching {
                val models = release().getJSONArray("pc_only")
                // Entries are upper-cased to match Build.MODEL.uppercase() in the activity; the
                // set is replaced in one assignment, so readers see either the old set or the new
                // one.
                pcOnly = (0 until models.length()).map { models.getString(it).uppercase() }.toSet()
            }
        }

        private fun prefs(c: Context) = c.getSharedPreferences("installer", Context.MODE_PRIVATE)

        fun isInstalled(context: Context) = prefs(context).getBoolean(KEY_INSTALLED, false)

        fun installedVersion(context: Context): String? = prefs(context).getString(KEY_VERSION, null)
    }
}
