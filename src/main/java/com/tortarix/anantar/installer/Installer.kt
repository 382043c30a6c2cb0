package com.tortarix.anantar.installer

import com.tortarix.anantar.installer.adb.AdbClient
import java.io.IOException

/** Runs a shell command and returns its output as a string, with carriage returns removed. */
@Throws(IOException::class)
fun AdbClient.sh(cmd: String, stream: ((String) -> Unit)? = null): String {
    val sb = StringBuilder()
    // Drops carriage returns so CRLF becomes LF. stream sees the same text that is returned.
    shellCommand(cmd) { data ->
        val text = String(data, Charsets.UTF_8).replace("\r", "")
        sb.append(text)
        stream?.invoke(text)
    }
    return sb.toString()
}
