/*
 * Checks the list screen after signing in against stub servers. A refresh must pick up mail
 * delivered in the meantime. The account card must switch between inbox and sent mail and close
 * itself, and local delete must empty the list while the server keeps its mail.
 */
package com.galnetec.neuralmail

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.galnetec.neuralmail.data.mail.MailCredentials
import com.galnetec.neuralmail.data.mail.SmtpMailClient
import java.util.Properties
import javax.mail.Session
import javax.mail.internet.MimeMessage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 6 to 8: refresh, the account menu card and its folders, delete all (local). */
@RunWith(RobolectricTestRunner::class)
class InboxTest {
    @get:Rule(order = 0) val servers = StubServers(analysis = false)
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Before
    fun signIn() {
        compose.signIn()
        compose.waitForText("Lunch on Friday")
    }

    @Test
    fun refreshShowsMailThatArrived() {
        runBlocking {
            // One mail is sent through the app's SMTP client and another is appended straight into
            // the folder over IMAPS, so the refresh has two new entries to show.
            SmtpMailClient(MailCredentials(username = "alice", password = "secret"))
                .sendMail(to = "alice@acme-post.example", subject = "Fresh news", body = "Arrived meanwhile")
        }
        // A mail in a charset that cannot be decoded is listed too, without its preview.
        val session = Session.getInstance(Properties())
        // use closes the store even if the append throws.
        session.getStore("imaps").use { store ->
            store.connect("imap.acme-post.example", "alice", "secret")
            val odd = "Subject: Odd charset\r\nContent-Type: text/plain; charset=x-unknown\r\n\r\nHello\r\n"
            store.getFolder("INBOX").appendMessages(arrayOf(MimeMessage(session, odd.byteInputStream())))
        }
        compose.onNodeWithContentDescription("Refresh").performClick()
        compose.waitForText("Fresh news")
        compose.onNodeWithText("Odd charset").assertExists()
    }

    @Test
    fun menuCardSwitchesFoldersAndClosesFirst() {
        compose.onNodeWithContentDescription("Account").performClick()
        // Opening the card must show a one-letter mark and the account's user name.
        compose.onNodeWithText("A").assertExists()
        compose.onNodeWithText("alice").assertExists()
        compose.onNodeWithText("Sent mail").performClick()
        // The card has to close when a folder is picked, so its Logout entry must vanish before
        // the sent list is checked.
        compose.waitForNoText("Logout")
        compose.waitForText("Re: Lunch on Friday")
        compose.onNodeWithText("Lunch on Friday").assertDoesNotExist()
        compose.onNodeWithContentDescription("Account").performClick()
        compose.onNodeWithText("Inbox").performClick()
        compose.waitForText("Lunch on Friday")
        compose.onNodeWithText("Logout").assertDoesNotExist()
    }

    @Test
    fun deleteAllEmptiesTheListButNotTheServer() {
        compose.onNodeWithContentDescription("Account").performClick()
        compose.onNodeWithText("Delete all (local)").performClick()
        compose.waitForNoText("Lunch on Friday")
        // The stub folder still holds its three mails after the local delete, and a refresh brings
        // them back into the list.
        assertEquals(3, serverFolder().size)
        compose.onNodeWithContentDescription("Refresh").performClick()
        compose.waitForText("Lunch on Friday")
    }
}
