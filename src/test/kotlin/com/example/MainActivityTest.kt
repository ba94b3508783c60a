package com.example

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.service.KeepAwakeService
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun setUp() {
        resetSingletons()
        installApp("com.example.player", "Movie Player", false, Intent.CATEGORY_LAUNCHER)
    }

    private fun waitForText(text: String) =
        compose.waitUntil(5_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun startShowsBannerAndAppCardAndStartsService() {
        ActivityScenario.launch(MainActivity::class.java).use {
            waitForText("Movie Player")
            compose.onNodeWithText("com.example.player").assertExists()
            compose.onNodeWithText("System Permissions Required for TV Overlay").assertExists()
            val started = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedService
            assertEquals(KeepAwakeService::class.java.name, started.component?.className)
        }
    }
}
