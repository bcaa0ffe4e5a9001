/*
 * Launches the app against fresh stub servers and checks that the sign-in heading is the first
 * screen. It then prints the semantics tree and writes a PNG of the whole window.
 */
package com.galnetec.neuralmail

import android.graphics.Bitmap
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.core.view.drawToBitmap
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Job 1, and the README's start command: prints what the screen shows and saves target/screen.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    /**
     * Order 0 has the servers running before the activity starts, so the app never tries to reach
     * a server that isn't up.
     */
    @get:Rule(order = 0) val servers = StubServers()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startShowsSignIn() {
        compose.onNodeWithText("Sign in to NeuralMail").assertIsDisplayed()
        println(compose.onRoot().printToString())
        // NATIVE graphics mode lets drawToBitmap render real pixels under Robolectric. The target
        // directory must already exist, or outputStream throws.
        File("target/screen.png").outputStream().use {
            compose.activity.window.decorView.rootView.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
        }
    }
}
