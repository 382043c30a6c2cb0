package com.tortarix.anantar.installer

import java.io.Closeable
import java.io.IOException

/** A shell that commands can be run on. */
interface Root : Closeable {
    /**
     * Declared to throw IOException. Close the shell through Closeable when done.
     */
    @Throws(IOException::class)
    fun sh(cmd: String, stream: ((String) -> Unit)? = null): String
}
