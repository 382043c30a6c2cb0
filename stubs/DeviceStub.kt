/*
 * Stand-in for the device's adbd (a device is not rebuilt here). It speaks the ADB wire protocol on
 * 127.0.0.1:5555 as far as dadb uses it (CNXN, OPEN, OKAY, WRTE, CLSE; no AUTH) and runs each
 * shell: command with sh on this machine, stubs/device/bin first on PATH. root:, remount: and
 * reboot: answer as adbd does, with the root state kept here.
 */
package stubs

import java.io.DataInputStream
import java.io.File
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.concurrent.thread

object DeviceStub {
    private const val CNXN = 0x4e584e43
    private const val OPEN = 0x4e45504f
    private const val OKAY = 0x59414b4f
    private const val WRTE = 0x45545257
    private const val CLSE = 0x45534c43

    @Volatile var root = false
    /** A production build's adbd, which refuses root:. */
    @Volatile var production = false
    /** remount: first disables verity and asks for a reboot. */
    @Volatile var verity = false
    private var server: ServerSocket? = null

    @Synchronized fun start() {
        if (server != null) return
        val s = ServerSocket(5555, 50, InetAddress.getByName("127.0.0.1"))
        server = s
        thread(isDaemon = true) {
            while (true) {
                val socket = runCatching { s.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { socket.use { serve(it) } }
            }
        }
    }

    @Synchronized fun stop() {
        server?.close()
        server = null
    }

    private fun serve(socket: Socket) = runCatching {
        val input = DataInputStream(socket.getInputStream().buffered())
        val out = socket.getOutputStream()
        var lastId = 0
        var drop = false
        while (true) {
            val header = ByteArray(24).also { input.readFully(it) }
            val h = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN)
            val command = h.int
            val remote = h.int
            h.int
            val data = ByteArray(h.int).also { input.readFully(it) }
            when (command) {
                CNXN -> send(out, CNXN, 0x01000000, 256 * 1024, "device::features=\u0000".toByteArray())
                OPEN -> {
                    val local = ++lastId
                    // OPEN runs the service right here and sends its WRTE packets without waiting
                    // for the host's OKAY. adbd instead waits for an OKAY after each WRTE and
                    // keeps serving other streams; here the connection reads nothing else until
                    // the service ends.
                    send(out, OKAY, local, remote)
                    drop = open(out, local, remote, String(data).trimEnd('\u0000'))
                    send(out, CLSE, local, remote)
                }
                // adbd restarts once the host has closed the stream that asked for it.
                CLSE -> if (drop) return@runCatching
            }
        }
    }

    /** Runs the service [name]; true when adbd goes down after it. */
    private fun open(out: OutputStream, local: Int, remote: Int, name: String): Boolean {
        fun reply(text: String) = send(out, WRTE, local, remote, text.toByteArray())
        when {
            name.startsWith("shell:") -> {
                val process = ProcessBuilder("sh", "-c", name.removePrefix("shell:")).redirectErrorStream(true)
                    .apply { environment()["PATH"] = File("stubs/device/bin").absolutePath + ":" + System.getenv("PATH") }
                    .start()
                val buf = ByteArray(4096)
                while (true) {
                    val n = process.inputStream.read(buf)
                    if (n < 0) break
                    send(out, WRTE, local, remote, buf.copyOf(n))
                }
                process.waitFor()
            }
            name == "root:" -> when {
                production -> reply("adbd cannot run as root in production builds\n")
                root -> reply("adbd is already running as root\n")
                else -> {
                    reply("restarting adbd as root\n")
                    root = true
                    return true
                }
            }
            name == "remount:" -> if (verity) {
                verity = false
                reply("Successfully disabled verity\nNow reboot your device for settings to take effect\n")
            } else {
                reply("remount succeeded\n")
            }
            // reboot: only clears the root flag and drops the connection after CLSE, and the
            // machine does not restart, whereas adbd's device reboots.
            name == "reboot:" -> {
                root = false
                return true
            }
        }
        return false
    }

    @Synchronized private fun send(out: OutputStream, command: Int, arg0: Int, arg1: Int, data: ByteArray = ByteArray(0)) {
        val h = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN)
        h.putInt(command).putInt(arg0).putInt(arg1).putInt(data.size)
            .putInt(data.sumOf { it.toInt() and 0xff }).putInt(command.inv())
        out.write(h.array() + data)
        out.flush()
    }
}
