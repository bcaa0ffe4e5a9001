/*
 * End-to-end checks of the composer against stub mail servers. A new mail opens empty, a reply
 * fills recipient, subject and quoted body, attachments picked through a faked system picker
 * arrive on the server, and failing sends keep the draft. Every test starts signed in with the
 * inbox loaded. Results are checked on screen and also by reading the server folder directly with
 * the app's IMAP client.
 */
package com.galnetec.neuralmail

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.core.content.FileProvider
import com.galnetec.neuralmail.data.mail.ImapMailClient
import com.galnetec.neuralmail.data.mail.MailCredentials
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 16 to 19: new mail, reply, attachments, send. */
@RunWith(RobolectricTestRunner::class)
class ComposeTest {
    @get:Rule(order = 0) val servers = StubServers(analysis = false)
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Before
    fun signIn() {
        compose.signIn()
        // Waiting for a known subject means every test starts after the first inbox fetch has
        // finished.
        compose.waitForText("Lunch on Friday")
    }

    @Test
    fun newMailStartsEmptyAndBackReturns() {
        compose.onNodeWithContentDescription("New mail").performClick()
        // On a text field, assertTextEquals compares the label and the text together, so an empty
        // second value means the field is blank.
        compose.onNodeWithText("To").assertTextEquals("To", "")
        compose.onNodeWithText("Subject").assertTextEquals("Subject", "")
        compose.onNodeWithText("Body").assertTextEquals("Body", "")
        compose.onNodeWithContentDescription("Back").performClick()
        compose.waitForText("Lunch on Friday")
    }

    @Test
    fun replyQuotesTheMailAndAddsReOnce() {
        compose.onNodeWithText("Lunch on Friday").performClick()
        compose.waitForText("Reply")
        compose.onNodeWithText("Reply").performClick()
        compose.onNodeWithText("To").assertTextEquals("To", "Bob Builder <bob@acme-post.example>")
        compose.onNodeWithText("Subject").assertTextEquals("Subject", "Re: Lunch on Friday")
        // Only the quote header and the original lines are checked, as substrings, so the rest of
        // the quoted text may vary.
        compose.onNodeWithText("Body")
            .assertTextContains("----- Original message -----\nFrom: Bob Builder <bob@acme-post.example>\nTo: alice@acme-post.example", substring = true)
            .assertTextContains("\n\nShall we meet at noon?\nThe usual place by the river.", substring = true)

        // The first Back leaves the composer and the second leaves the detail, returning to the
        // list.
        compose.onNodeWithContentDescription("Back").performClick()
        compose.onNodeWithContentDescription("Back").performClick()
        compose.onNodeWithContentDescription("Account").performClick()
        // The reply above was never sent, so the reply-subject mail in the Sent folder comes from
        // the stub data. Replying to it checks that the prefix is not added a second time.
        compose.onNodeWithText("Sent mail").performClick()
        compose.waitForText("Re: Lunch on Friday")
        compose.onNodeWithText("Re: Lunch on Friday").performClick()
        compose.waitForText("Reply")
        compose.onNodeWithText("Reply").performClick()
        compose.onNodeWithText("Subject").assertTextEquals("Subject", "Re: Lunch on Friday")
    }

    @Test
    fun sendWithAttachmentsArrivesAndGoesBack() {
        val activity = compose.activity
        // 300 bytes counting 0 to 255 and then wrapping to 0 to 43, so any reordering or charset
        // conversion would show up in the byte comparison.
        val file = File(activity.cacheDir, "attachments/data.bin").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(300) { it.toByte() }) }
        // The FileProvider URI carries a display name. The second URI exists only as a stream
        // registered with the shadow content resolver, so it has no name.
        val named = FileProvider.getUriForFile(activity, "com.galnetec.neuralmail.fileprovider", file)
        val unnamed = Uri.parse("content://com.galnetec.neuralmail.test/blob")
        shadowOf(activity.contentResolver).registerInputStream(unnamed, "plain bytes".byteInputStream())

        compose.onNodeWithContentDescription("New mail").performClick()
        compose.onNodeWithText("To").performTextInput("alice@acme-post.example")
        compose.onNodeWithText("Subject").performTextInput("Figures")
        compose.onNodeWithText("Body").performTextInput("See attached")
        compose.onNodeWithContentDescription("Attach").performClick()
        // Attach launched the picker as an activity for result. The test answers it with a
        // ClipData holding both URIs, which GetMultipleContents reads in order.
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        val picked = Intent().apply { clipData = ClipData.newRawUri("", named).apply { addItem(ClipData.Item(unnamed)) } }
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, picked)
        compose.onNodeWithContentDescription("Send").performClick()
        // The Send icon disappears only when the composer leaves, which happens only on a
        // successful send. Up to 20 seconds are allowed for the round trip.
        compose.waitUntil(20_000) { compose.onAllNodesWithContentDescription("Send").fetchSemanticsNodes().isEmpty() }
        compose.waitForText("Figures")

        // The mail was addressed to the test account itself, so it is found in the server folder
        // by subject and fetched again over IMAP.
        val arrived = serverFolder().first { it.subject == "Figures" }
        val mail = runBlocking { ImapMailClient(MailCredentials(username = "alice", password = "secret")).fetchMessage(arrived.uid, "INBOX") }
        assertEquals("alice@acme-post.example", mail.from)
        assertEquals("See attached", mail.body.trim())
        // Both parts come back as octet-stream, in the order they were picked: the named one under
        // its file name and the unnamed one as "attachment".
        assertEquals(listOf("data.bin" to "application/octet-stream", "attachment" to "application/octet-stream"),
            mail.attachments.map { it.fileName to it.mimeType })
        assertArrayEquals(file.readBytes(), mail.attachments[0].bytes)
        assertArrayEquals("plain bytes".toByteArray(), mail.attachments[1].bytes)
    }

    @Test
    fun failedSendTellsAndKeepsDraft() {
        compose.onNodeWithContentDescription("New mail").performClick()
        // An unparsable recipient makes the send report failure, so the composer must stay open
        // showing the error and the typed subject.
        compose.onNodeWithText("To").performTextInput("<<bad")
        compose.onNodeWithText("Subject").performTextInput("Kept")
        compose.onNodeWithContentDescription("Send").performClick()
        compose.waitForText("Sending failed")
        compose.onNodeWithText("Subject").assertTextEquals("Subject", "Kept")
    }

    @Test
    fun sendIsRefusedWhenTheServerOffersNoStarttls() {
        // Stops the running stubs and starts the mail server again without STARTTLS. The send must
        // then fail, and nothing may reach the folder.
        servers.after()
        servers.startMail(starttls = false)
        compose.onNodeWithContentDescription("New mail").performClick()
        compose.onNodeWithText("To").performTextInput("alice@acme-post.example")
        compose.onNodeWithText("Subject").performTextInput("In the clear")
        compose.onNodeWithContentDescription("Send").performClick()
        compose.waitForText("Sending failed")
        assertTrue(serverFolder().none { it.subject == "In the clear" })
    }
}
