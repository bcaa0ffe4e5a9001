/*
 * Drives the message screen through the real activity against local mail and analysis servers,
 * checking both what the UI shows and what the server holds afterwards. Each test starts with the
 * servers up, signs in as alice and waits for the inbox to list the seeded mail. The helper open
 * then taps a subject and waits for the recipient line that marks the detail screen as loaded.
 * Server state is read with serverFolder through a separate IMAP client. Changes the app sends in
 * the background are therefore polled with waitUntil rather than asserted at once.
 */
package com.galnetec.neuralmail

import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.galnetec.neuralmail.data.mail.ImapMailClient
import com.galnetec.neuralmail.data.mail.MailCredentials
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 9 to 14: open a message, HTML or plain, attachments, mark unread, delete, back. */
@RunWith(RobolectricTestRunner::class)
class MessageTest {
    /**
     * Order 0 makes this the outer rule, so the servers are up before the activity launches and
     * are stopped only after it closes.
     */
    @get:Rule(order = 0) val servers = StubServers()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Before
    fun signIn() {
        compose.signIn()
        compose.waitForText("Lunch on Friday")
    }

    /**
     * Waits for the To line rather than the subject, because the subject also matches the list row
     * before the detail has loaded.
     */
    private fun open(subject: String) {
        compose.onNodeWithText(subject).performClick()
        compose.waitForText("To alice@acme-post.example")
    }

    @Test
    fun openShowsDetailMarksSeenAndBackReturns() {
        open("Lunch on Friday")
        compose.onNodeWithText("BB").assertExists()
        compose.onNodeWithText("Bob Builder <bob@acme-post.example>").assertExists()
        compose.onNodeWithText("Shall we meet at noon?\nThe usual place by the river.", substring = true).assertExists()
        // No Plain toggle is expected for this plain-text message.
        compose.onNodeWithText("Plain").assertDoesNotExist()
        compose.onNodeWithContentDescription("Back").performClick()
        compose.waitForText("Quarterly report")
        // The inbox starts with three unread markers. Opening one marks it seen, which leaves 2
        // here, and the server copy must have lost its unread flag too.
        assertEquals(2, compose.onAllNodesWithText("● ").fetchSemanticsNodes().size)
        assertFalse(serverFolder().single { it.subject == "Lunch on Friday" }.unread)
    }

    @Test
    fun loadingScreenShowsProgressAndBackReturns() {
        // Stops the servers after the inbox has loaded, so the list stays on screen while port 993
        // is free for the silent socket below.
        servers.after()
        // A server that takes the connection and never answers keeps the message loading.
        ServerSocket(993, 50, InetAddress.getByName("127.0.0.1")).use {
            compose.onNodeWithText("Lunch on Friday").performClick()
            compose.waitForText("Loading message…")
            // A percent sign shows that a progress figure is displayed while the message loads.
            compose.onNodeWithText("%", substring = true).assertExists()
            compose.onNodeWithContentDescription("Back").performClick()
            compose.waitForText("Quarterly report")
        }
    }

    @Test
    fun messageGoneFromServerShowsErrorAndLeavesNoConnection() {
        // Deleting through a separate client leaves the already loaded list showing the message
        // while the server no longer has it.
        val uid = serverFolder().single { it.subject == "Lunch on Friday" }.uid
        runBlocking { ImapMailClient(MailCredentials(username = "alice", password = "secret")).deleteMessage(uid, "INBOX") }
        compose.onNodeWithText("Lunch on Friday").performClick()
        compose.waitForText("Message not found")
        // No progress figure may remain once the error is shown.
        compose.onNodeWithText("%", substring = true).assertDoesNotExist()
        // Established connections from this machine to the IMAPS port (03E1), read off the kernel.
        val open = listOf("/proc/net/tcp", "/proc/net/tcp6").flatMap { File(it).readLines().drop(1) }
            .map { it.trim().split(Regex("\\s+")) }.count { it[2].endsWith(":03E1") && it[3] == "01" }
        // The header row is dropped, so after the split index 2 is the remote address and index 3
        // the state column. A count of zero means the failed load closed its socket.
        assertEquals(0, open)
    }

    @Test
    fun htmlMailTogglesToPlain() {
        open("Quarterly report")
        // In HTML view the plain body text is not present as a text node.
        compose.onNodeWithText("The report is attached.", substring = true).assertDoesNotExist()
        compose.onNodeWithText("Plain").performClick()
        compose.waitForText("The report is attached.", substring = true)
        compose.onNodeWithText("HTML").performClick()
        // Without substring this matches only a node holding the whole plain body, and that node
        // must vanish on switching back to HTML.
        compose.waitForNoText("The report is attached.\nFigures are up this quarter.")
    }

    @Test
    fun attachmentOpensThroughFileProviderInsideCache() {
        open("Quarterly report")
        // The row label joins name, size and MIME type; 48 bytes are shown as 48.0 B.
        compose.onNodeWithText("figures.bin • 48.0 B • application/octet-stream").assertExists()
        val cache = File(compose.activity.cacheDir, "attachments").canonicalPath
        // The second name contains ../ segments. File(name).name reduces it to notes.bin, and the
        // written file must still land directly inside the attachments folder. The figures.bin
        // bytes run 0 to 47.
        for ((name, bytes) in listOf("figures.bin" to ByteArray(48) { it.toByte() }, "../../notes.bin" to "notes".toByteArray())) {
            compose.onNodeWithContentDescription("Open $name").performClick()
            // The app starts a chooser, and the view intent travels inside it as EXTRA_INTENT.
            val chooser = shadowOf(compose.activity).nextStartedActivity
            val view = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            assertEquals(Intent.ACTION_VIEW, view.action)
            assertEquals("com.galnetec.neuralmail.fileprovider", view.data!!.authority)
            assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
            // Reading through the content resolver proves that the FileProvider URI resolves to
            // exactly the attachment's bytes.
            assertArrayEquals(bytes, compose.activity.contentResolver.openInputStream(view.data!!)!!.readBytes())
            // single requires exactly one file per attachment whose name ends with an underscore
            // and the base name, whatever prefix comes before.
            val written = File(cache).listFiles()!!.single { it.name.endsWith("_" + File(name).name) }
            // Comparing canonical paths catches any file whose real location is outside the
            // attachments folder.
            assertEquals(cache, written.parentFile!!.canonicalPath)
        }
    }

    @Test
    fun markUnreadShowsUnreadAndClearsSeen() {
        open("Lunch on Friday")
        compose.onNodeWithText("Unread").performClick()
        compose.waitForText("Quarterly report")
        // Marking the message unread brings the count back to the three markers seen before it was
        // opened.
        assertEquals(3, compose.onAllNodesWithText("● ").fetchSemanticsNodes().size)
        // The flag reaches the server asynchronously, so this polls for up to 10 seconds.
        compose.waitUntil(10_000) { serverFolder().single { it.subject == "Lunch on Friday" }.unread }
    }

    @Test
    fun deleteRemovesFromListAndServer() {
        open("Lunch on Friday")
        compose.onNodeWithText("Delete").performClick()
        compose.waitForText("Quarterly report")
        // The row leaves the list at once, while the server side has to be polled.
        compose.onNodeWithText("Lunch on Friday").assertDoesNotExist()
        // The server expunges while this reads, so a read can fail on the way.
        compose.waitUntil(10_000) { runCatching { serverFolder().none { it.subject == "Lunch on Friday" } }.getOrDefault(false) }
    }

}
