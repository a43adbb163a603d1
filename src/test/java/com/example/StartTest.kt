package com.example

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import com.example.AppHost.Companion.awaitText
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val host = AppHost()
    private val screen = AppHost.withScreen(host)
    private val compose get() = screen.first

    @get:Rule
    val chain: TestRule = screen.second

    @Test
    fun mainActivityOpensTheScreenWithItsTabsAndPlayControl() {
        compose.onNodeWithText("Passou").assertIsDisplayed()
        compose.onNodeWithText("Notícias").assertIsDisplayed()
        compose.onNodeWithContentDescription("Reproduzir").assertIsDisplayed()
        // the now-playing artist comes from the stand-in panel
        compose.awaitText(*AppHost.stubTracks().take(2).map { it.first }.toTypedArray())
    }
}
