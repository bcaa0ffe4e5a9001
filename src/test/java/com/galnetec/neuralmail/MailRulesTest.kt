/*
 * Tests two rules through the app's own code: how analyzeMail maps HTTP answers to a
 * MailAnalysisState, and how humanReadableSize picks units. analyzeAgainst serves one fixed answer
 * from a local HTTP server and pumps the main looper until the view model stops loading.
 */
package com.galnetec.neuralmail

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.galnetec.neuralmail.data.mail.MailDetail
import com.galnetec.neuralmail.ui.message.humanReadableSize
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules the jobs rest on where they can break, each through the app's own code. */
@RunWith(RobolectricTestRunner::class)
class MailRulesTest {
    /** The analysis state after one analyzeMail against a server that answers [code] with [body]. */
    private fun analyzeAgainst(code: Int, body: String): MailAnalysisState {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 8765), 0)
        server.createContext("/analyze") { exchange ->
            exchange.sendResponseHeaders(code, body.length.toLong())
            exchange.responseBody.use { it.write(body.toByteArray()) }
        }
        server.start()
        try {
            val vm = MailViewModel(ApplicationProvider.getApplicationContext<Application>())
            vm.analyzeMail(MailDetail(uid = 1, from = "a", to = "b", subject = "s", body = "b", date = ""))
            val deadline = System.currentTimeMillis() + 10_000
            // Idling the main looper runs posted state updates. The loop ends when loading clears
            // or after 10 seconds, and the state is then returned as it stands.
            while (vm.analysisState.value.loading && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
            return vm.analysisState.value
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun analysisAnswers() {
        // A 500 gives the error state even though the body carries a label. A 200 whose body has
        // no label gives "unknown".
        assertEquals(MailAnalysisState(error = "Failed to analyze"), analyzeAgainst(500, """{"label":"spam"}"""))
        assertEquals(MailAnalysisState(label = "unknown"), analyzeAgainst(200, "{}"))
    }

    @Test
    fun humanReadableSizeUnits() {
        // Zero prints as "0 B" with no decimal, but 1023 stays in bytes as "1023.0 B". 1536 / 1024
        // = 1.5 gives "1.5 KB", and 2 × 1024 × 1024 gives "2.0 MB".
        assertEquals("0 B", humanReadableSize(0))
        assertEquals("1023.0 B", humanReadableSize(1023))
        assertEquals("1.5 KB", humanReadableSize(1536))
        assertEquals("2.0 MB", humanReadableSize(2L * 1024 * 1024))
    }
}
