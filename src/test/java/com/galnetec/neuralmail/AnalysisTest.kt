/*
 * Signs in with the analysis service stopped and opens a mail, which must offer a retry. After
 * startAnalysis brings the service up, one tap on retry must show the label.
 */
package com.galnetec.neuralmail

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 15: the analysis label in the pill, and a retry once the server answers. */
@RunWith(RobolectricTestRunner::class)
class AnalysisTest {
    /**
     * Order 0 starts the stub servers before the activity rule launches the app.
     */
    @get:Rule(order = 0) val servers = StubServers(analysis = false)
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun failedAnalysisRetriesToLabel() {
        compose.signIn()
        compose.waitForText("Your account is suspended")
        compose.onNodeWithText("Your account is suspended").performClick()
        compose.waitForText("Tap to retry")
        servers.startAnalysis()
        compose.onNodeWithText("Tap to retry").performClick()
        compose.waitForText("Phishing")
    }
}
