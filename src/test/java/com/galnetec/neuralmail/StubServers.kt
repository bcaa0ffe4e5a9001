/*
 * Starts the external mail, STARTTLS and analysis processes each test needs, waits until their
 * ports accept connections, and kills them afterwards. Before that, it clears two static caches so
 * that each test uses its own Application and cache folder. Every started process is kept in
 * running, so after can destroy it and wait for it to exit, freeing its ports for the next test.
 * The top-level helpers wait for text with a 20-second limit, read the server's folder through
 * ImapMailClient and fill in the sign-in form.
 */
package com.galnetec.neuralmail

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import com.galnetec.neuralmail.data.mail.ImapMailClient
import com.galnetec.neuralmail.data.mail.MailCredentials
import java.io.File
import java.io.IOException
import java.net.Socket
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource

/**
 * Runs the stand-ins in stubs/ for one test, the mail server fresh with its seed mail and the
 * analysis server unless [analysis] is false, and stops them after it.
 */
class StubServers(private val analysis: Boolean = true) : ExternalResource() {
    /**
     * Holds every process started here, including any added through startMail or startAnalysis
     * after before, so that after stops them all.
     */
    private val running = mutableListOf<Process>()

    override fun before() {
        // The view model factory and FileProvider keep the first test's Application and cache
        // folder in static fields; each test has its own.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        startMail()
        if (analysis) startAnalysis()
    }

    /** The mail server, with its SMTP behind the STARTTLS front on 587, or itself on 587 without. */
    fun startMail(starttls: Boolean = true) {
        // With STARTTLS the mail server's SMTP listens on 2525 and the front takes 587. Readiness
        // of the mail server is judged by its IMAP port 993.
        running += start(listOf("bash", "stubs/mail-server.sh", if (starttls) "2525" else "587"), 993)
        if (starttls) running += start(listOf("python3", "stubs/starttls-front.py", "587", "2525"), 587)
    }

    fun startAnalysis() {
        running += start(listOf("python3", "stubs/analysis-server.py", "8765"), 8765)
    }

    public override fun after() {
        // Waiting for each exit ensures the ports are released before the next test starts its
        // servers.
        running.forEach { it.destroy(); it.waitFor() }
    }

    private fun start(command: List<String>, port: Int): Process {
        // Output of all processes, with stderr merged in, is appended to one log file.
        val builder = ProcessBuilder(command).redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.appendTo(File("target/stubs.log")))
        // Passes the Maven local repository path, when that property is set, to the child process
        // as MAVEN_REPO.
        System.getProperty("maven.repo.local")?.let { builder.environment()["MAVEN_REPO"] = it }
        val process = builder.start()
        // A successful connect means the server is ready. Until then it retries every 100 ms for
        // up to 60 seconds, and fails early if the process has already exited.
        val deadline = System.currentTimeMillis() + 60_000
        while (true) {
            try {
                Socket("127.0.0.1", port).close()
                return process
            } catch (e: IOException) {
                check(process.isAlive && System.currentTimeMillis() < deadline) { "$command did not start" }
                Thread.sleep(100)
            }
        }
    }
}

/**
 * Polls the semantics tree for up to 20 seconds until a node with the text exists, failing the
 * test on timeout.
 */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(20_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/**
 * Same 20-second polling, but waits until no node matches the whole text.
 */
fun ComposeTestRule.waitForNoText(text: String) =
    waitUntil(20_000) { onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

/** What the server holds, read with the app's own IMAP client. */
fun serverFolder(name: String = "INBOX") =
    runBlocking { ImapMailClient(MailCredentials(username = "alice", password = "secret")).fetchFolder(name) }

/**
 * The fields and button are found by their label text, so the sign-in form must be on screen.
 */
fun ComposeTestRule.signIn(username: String = "alice", password: String = "secret") {
    onNodeWithText("Username").performTextInput(username)
    onNodeWithText("Password").performTextInput(password)
    onNodeWithText("Sign in").performClick()
}
