/*
 * Covers sign-in, the inbox list and the saved session across separate starts of the app. Each
 * test launches MainActivity itself through launch. The empty compose rule then attaches to
 * whichever activity is running, so one test can start the app several times. Only the mail server
 * runs. What sign-in and logout persist is read back with loadSession.
 */
package com.galnetec.neuralmail

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.galnetec.neuralmail.data.mail.MailCredentials
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 2 to 5: sign in, the inbox list, the saved session, logout. */
@RunWith(RobolectricTestRunner::class)
class SessionTest {
    @get:Rule(order = 0) val servers = StubServers(analysis = false)
    /**
     * An empty rule is needed because launch, not the rule, starts the activity.
     */
    @get:Rule(order = 1) val compose = createEmptyComposeRule()
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    @Test
    fun signInShowsInboxNewestFirstAndSavesAccount() = launch {
        compose.signIn(username = "alice@acme-post.example")
        compose.waitForText("Lunch on Friday")
        compose.onNodeWithText("Bob Builder <bob@acme-post.example>").assertExists()
        compose.onNodeWithText("Shall we meet at noon?").assertExists()
        // The date label only has to contain the day and month.
        compose.onNodeWithText("07 Dec", substring = true).assertExists()
        // Newest first means the rows' top edges rise in this order, so sorting the tops must
        // leave the list unchanged.
        val tops = listOf("Your account is suspended", "Quarterly report", "Lunch on Friday")
            .map { compose.onNodeWithText(it).fetchSemanticsNode().boundsInRoot.top }
        assertEquals(tops.sorted(), tops)
        assertEquals(3, compose.onAllNodesWithText("● ").fetchSemanticsNodes().size)
        // The address is cut at '@' before it is used and saved.
        assertEquals(MailCredentials(username = "alice", password = "secret"), loadSession(context))
    }

    @Test
    fun wrongPasswordShowsErrorAndSavesNothing() = launch {
        compose.signIn(password = "wrong")
        // The wait needs both the sign-in button and an error containing "fail" in any case.
        // Together they show that the form stayed up after the rejected login.
        compose.waitUntil(20_000) { compose.onAllNodesWithText("Sign in").fetchSemanticsNodes().isNotEmpty() &&
            compose.onAllNodesWithText("fail", substring = true, ignoreCase = true).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Username").assertExists()
        assertNull(loadSession(context))
    }

    @Test
    fun savedSessionOpensInboxAndLogoutEndsIt() {
        launch {
            compose.signIn()
            compose.waitForText("Lunch on Friday")
        }
        launch {
            compose.waitForText("Lunch on Friday")
            compose.onNodeWithContentDescription("Account").performClick()
            compose.onNodeWithText("Logout").performClick()
            compose.waitForText("Sign in to NeuralMail")
            assertNull(loadSession(context))
        }
        launch {
            compose.waitForText("Sign in to NeuralMail")
            assertTrue(compose.onAllNodesWithText("Lunch on Friday").fetchSemanticsNodes().isEmpty())
        }
    }

    /** One start of the app, closed at the end. */
    private fun launch(block: () -> Unit) = ActivityScenario.launch(MainActivity::class.java).use { block() }
}
