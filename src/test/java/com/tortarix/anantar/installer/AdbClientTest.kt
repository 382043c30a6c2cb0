package com.tortarix.anantar.installer

import com.tortarix.anantar.installer.adb.AdbClient
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.DeviceStub

/** Robolectric's runner, so the test shares the stand-ins' sandbox with the others. */
@RunWith(RobolectricTestRunner::class)
class AdbClientTest {
    @get:Rule val temp = TemporaryFolder()

    @Test
    fun rootShellStreamsOutputAndReturnsItWithLf() {
        DeviceStub.start()
        // The keys go into a fresh temporary folder, so each run generates a new pair.
        AdbRoot(AdbClient("127.0.0.1", 5555, temp.root)).use { root ->
            val streamed = StringBuilder()
            // The Kotlin escapes leave the shell with the text 'one\r\ntwo\r\n' inside single
            // quotes, and printf turns that into real CR LF pairs, giving the LF conversion
            // something to remove.
            val output = root.sh("printf 'one\\r\\ntwo\\r\\n'") { streamed.append(it) }
            assertEquals("one\ntwo\n", output)
            assertEquals(output, streamed.toString())
        }
    }
}
