/*
 * Tests MainActivity end to end on Robolectric, with a fresh database and settings singleton for
 * each test and two installed apps: a phone-launcher player and a leanback-only app. Every test
 * launches through launch(), which waits for the player's card, so the rule flow has emitted
 * before anything is asserted. Rules are checked through the DAO directly, settings through their
 * StateFlows, and started activities and services through the application's shadow.
 */
package com.example

import android.Manifest
import android.app.AppOpsManager
import android.app.Application
import android.content.Intent
import android.os.Process
import android.provider.Settings
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.data.db.AppDatabase
import com.example.data.db.AppRuleEntity
import com.example.data.db.KeepAwakeMode
import com.example.data.preferences.AppSettingsManager
import com.example.service.AppMonitorAccessibilityService
import com.example.service.KeepAwakeService
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var settings: AppSettingsManager
    private lateinit var scenario: ActivityScenario<MainActivity>

    @Before
    fun setUp() {
        // Must run before getInstance, so that this test's settings object and database belong to
        // this test's application.
        resetSingletons()
        settings = AppSettingsManager.getInstance(app)
        installApp(PLAYER, "Movie Player", false, Intent.CATEGORY_LAUNCHER)
        installApp(NETFLIX, "Netflix", false, LEANBACK)
    }

    @After
    fun tearDown() = scenario.close()

    private fun launch() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        waitForText("Movie Player")
    }

    private fun waitForText(text: String) =
        compose.waitUntil(5_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Blocks on the suspending DAO call; the result is null when the package has no row.
     */
    private fun rule(packageName: String) =
        runBlocking { AppDatabase.getDatabase(app).appRuleDao().getRuleForPackage(packageName) }

    /**
     * Matches nodes nested under a node with that text, which tells one card's switch or chevron
     * apart from another's.
     */
    private fun inCard(appName: String) = hasAnyAncestor(hasText(appName))

    /**
     * Scrolls first because the node may lie outside the visible part of the list or the settings
     * column.
     */
    private fun SemanticsNodeInteraction.click() = performScrollTo().performClick()

    /**
     * Sets the app op that PermissionState.read checks, for this app's uid and package.
     */
    private fun setUsageAccess(mode: Int) =
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, mode)

    @Test
    fun startShowsBannerAndAppCardsAndStartsService() {
        launch()
        compose.onNodeWithText(PLAYER).assertExists()
        // The leanback-only card must also read TV APP, and the player's card, which has no stored
        // row, Disabled.
        compose.onNode(hasText("Netflix") and hasText("TV APP")).assertExists()
        compose.onNode(hasText("Movie Player") and hasText("Disabled")).assertExists()
        compose.onNodeWithText("System Permissions Required for TV Overlay").assertExists()
        // The first started service must be KeepAwakeService, started from onCreate.
        val started = shadowOf(app).nextStartedService
        assertEquals(KeepAwakeService::class.java.name, started.component?.className)
    }

    @Test
    fun switchTogglesRulesWithAndWithoutStoredRow() {
        runBlocking {
            // Seeds a disabled row with a non-default mode, so the toggle below must keep that
            // mode.
            AppDatabase.getDatabase(app).appRuleDao().insertOrUpdateRule(
                AppRuleEntity(NETFLIX, "Netflix", keepAwakeEnabled = false, mode = KeepAwakeMode.TIMEOUT_30M.name)
            )
        }
        launch()

        compose.onNode(isToggleable() and inCard("Movie Player")).click()
        // Toggling an app without a row creates one, and the card then shows ALWAYS; waiting for
        // that text shows the write has reached the flow.
        waitForText(KeepAwakeMode.ALWAYS.displayName)
        assertEquals(true, rule(PLAYER)?.keepAwakeEnabled)
        compose.onNode(isToggleable() and inCard("Movie Player")).assertIsOn()

        compose.onNode(isToggleable() and inCard("Netflix")).click()
        waitForText(KeepAwakeMode.TIMEOUT_30M.displayName)
        // The mode is still TIMEOUT_30M after enabling, so the toggle changed only the enabled
        // flag.
        assertEquals(KeepAwakeMode.TIMEOUT_30M.name, rule(NETFLIX)?.mode)
        assertEquals(true, rule(NETFLIX)?.keepAwakeEnabled)
    }

    @Test
    fun chevronOffersTheFiveModesAndPickingOneStoresIt() {
        launch()
        compose.onNode(hasContentDescription("Open Detail") and inCard("Movie Player")).click()
        // All five descriptions must be on screen at once.
        KeepAwakeMode.values().forEach { compose.onNodeWithText(it.description).assertExists() }

        compose.onNodeWithText(KeepAwakeMode.TIMEOUT_1H.displayName).click()
        // The write runs in a coroutine, so the row is awaited before it is read.
        compose.waitUntil(5_000) { rule(PLAYER) != null }
        assertEquals(KeepAwakeMode.TIMEOUT_1H.name, rule(PLAYER)?.mode)
        assertEquals(true, rule(PLAYER)?.keepAwakeEnabled)
        waitForText(KeepAwakeMode.TIMEOUT_1H.displayName)
        // Picking closes the choice, so no description remains and only the card's mode name does.
        compose.onNode(hasText(KeepAwakeMode.TIMEOUT_1H.description)).assertDoesNotExist()
    }

    @Test
    fun bannerButtonsOpenTheirScreensAndBannerGoesOnceConfigured() {
        // Usage access is denied explicitly, so its button must show whatever the shadow's default
        // is.
        setUsageAccess(AppOpsManager.MODE_IGNORED)
        launch()
        val activity = shadowOf(app)

        compose.onNodeWithText("Grant Overlay").click()
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, activity.nextStartedActivity.action)
        compose.onNodeWithText("Grant Usage Stats").click()
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, activity.nextStartedActivity.action)
        compose.onNodeWithText("Accessibility App Monitor").click()
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, activity.nextStartedActivity.action)
        compose.onNodeWithText("Grant Notifs").click()
        // The notifications button goes through the runtime-permission launcher, so it shows up as
        // a permission request, not a started activity.
        scenario.onActivity {
            assertTrue(Manifest.permission.POST_NOTIFICATIONS in shadowOf(it).lastRequestedPermission.requestedPermissions)
        }

        // Overlay and notifications granted: usage access is still missing, so the banner stays.
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Refresh reads the state again without leaving the activity.
        compose.onNodeWithText("Refresh").click()
        compose.onNodeWithText("Grant Overlay").assertDoesNotExist()
        compose.onNodeWithText("Grant Usage Stats").assertExists()

        // The accessibility monitor stands in for usage access; the state is read on return.
        Settings.Secure.putString(
            app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "com.example/${AppMonitorAccessibilityService::class.java.name}"
        )
        // Going down to STARTED and back to RESUMED runs onResume, the same path as returning from
        // a system screen.
        scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        compose.onNodeWithText("System Permissions Required for TV Overlay").assertDoesNotExist()
    }

    @Test
    fun settingsShowAndStoreEachValueAndStatusFollowsTheService() {
        launch()
        val switches: List<Pair<String, StateFlow<Boolean>>> = listOf(
            "Master switch" to settings.globalMasterEnabled,
            "Manual keep-awake (any app)" to settings.manualKeepAwakeActive,
            "Prevent screensaver globally" to settings.preventScreensaverGlobally,
            "Auto-start on boot" to settings.autoStartOnBoot,
            "Show overlay badge" to settings.showOverlayBadge,
            "Compact badge" to settings.isCompactWidget
        )
        // For each switch: check it against its flow, click the label so the card's onClick
        // toggles, then check the flow and the switch both flipped.
        for ((label, flow) in switches) {
            val before = flow.value
            val switch = compose.onNode(isToggleable() and inCard(label))
            if (before) switch.assertIsOn() else switch.assertIsOff()
            compose.onNodeWithText(label).click()
            // Read with no wait, so the setter must update the flow before the click returns.
            assertEquals(label, !before, flow.value)
            if (before) switch.assertIsOff() else switch.assertIsOn()
        }
        compose.onNodeWithText("Bottom left").click()
        assertEquals("BOTTOM_LEFT", settings.overlayPosition.value)

        compose.onNodeWithText("No app in front detected yet").assertExists()
        // Passing true as the third argument must turn the status line into the kept-awake text.
        settings.updateForegroundApp(NETFLIX, "Netflix", true)
        waitForText("Netflix: screen kept awake")
    }

    private companion object {
        const val PLAYER = "com.example.player"
    }
}
