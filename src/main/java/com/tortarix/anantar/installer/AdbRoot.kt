/*
 * Adapts an AdbClient to the Root interface: shell commands go through the package-level sh
 * helper, while service access and closing go straight to the client.
 */
package com.tortarix.anantar.installer

import com.tortarix.anantar.installer.adb.AdbClient

/** Root surface backed by an [AdbClient]. */
class AdbRoot(private val adb: AdbClient) : Root {
    override fun sh(cmd: String, stream: ((String) -> Unit)?): String = com.tortarix.anantar.installer.sh(adb, cmd, stream)
    fun service(name: String, listener: ((ByteArray) -> Unit)? = null) = adb.service(name, listener)
    override fun close() = adb.close()
}
