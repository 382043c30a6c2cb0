/*
 * Connects to adbd through dadb and runs its services. The constructor first makes sure a key pair
 * exists in keyDir, then builds the dadb client from it. service() reads one service's stream
 * until the device closes it; it hands each chunk to the listener as it arrives and also keeps
 * every chunk, so the whole reply can be returned. shellCommand() runs a shell: service only for
 * its streamed output.
 */
package com.tortarix.anantar.installer.adb

import dadb.AdbKeyPair
import dadb.Dadb
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.io.IOException

/** ADB client for adbd at [host]:[port]; the wire protocol is dadb's. The key pair lives in [keyDir]. */
class AdbClient(host: String, port: Int, keyDir: File) : Closeable {
    private val dadb: Dadb

    init {
        val priv = File(keyDir, "adbkey")
        val pub = File(keyDir, "adbkey.pub")
        // If either file is missing, both are written anew, so a pair with one half deleted is
        // replaced as a whole; otherwise the same stored pair is read on every construction.
        if (!priv.exists() || !pub.exists()) AdbKeyPair.generate(priv, pub)
        dadb = Dadb.create(host, port, AdbKeyPair.read(priv, pub))
    }

    /**
     * Opens the adbd service [name], hands each chunk to [listener] as it arrives and returns the
     * whole reply once the device closes the stream. A failure drops the connection, so the next
     * call connects anew (adbd restarts after root: and reboot:).
     */
    @Throws(IOException::class)
    fun service(name: String, listener: ((ByteArray) -> Unit)? = null): String = try {
        dadb.open(name).use { stream ->
            val all = ByteArrayOutputStream()
            val buf = ByteArray(8192)
            while (true) {
                val n = stream.source.read(buf)
                if (n < 0) break
                all.write(buf, 0, n)
                // buf is overwritten by the next read, so the listener gets its own copy, cut to
                // the n bytes just read.
                listener?.invoke(buf.copyOf(n))
            }
            // The text is decoded only once, from all the bytes, so a multi-byte UTF-8 character
            // split across two chunks still comes out right here, even though the two listener
            // chunks each hold only part of it.
            all.toString(Charsets.UTF_8.name())
        }
    } catch (e: IOException) {
        dadb.close()
        throw e
    }

    @Throws(IOException::class)
    fun shellCommand(cmd: String, listener: (ByteArray) -> Unit) {
        // The collected reply is thrown away, so the caller sees the command's output only through
        // the listener.
        service("shell:$cmd", listener)
    }

    override fun close() = dadb.close()
}
