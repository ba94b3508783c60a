/*
 * Runs a full start-up under Robolectric. It installs three apps with different launcher
 * categories, resolves this app's leanback entry as a TV home screen would, launches MainActivity
 * with that intent and waits for the rule list. A started service is not run by itself, so the
 * recorded start intent is used to create the service by hand. It then prints every text in the
 * semantics tree and the notification's title and text.
 */
package com.example

import android.app.Application
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.service.KeepAwakeService
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app as a TV's launcher would, under Robolectric, and prints what the screen shows.
 * Not a test: run it by name with `mvn -B -q test -Dtest=LaunchApp`.
 */
@RunWith(RobolectricTestRunner::class)
class LaunchApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun launch() {
        // The TV's part: a few installed apps for the list.
        installApp("com.netflix.ninja", "Netflix", false, LEANBACK)
        // The three apps cover leanback only, both launcher categories, and the phone launcher
        // only.
        installApp("org.videolan.vlc", "VLC", false, Intent.CATEGORY_LAUNCHER, LEANBACK)
        installApp("com.retro.arcade", "Retro Arcade", false, Intent.CATEGORY_LAUNCHER)

        val app = ApplicationProvider.getApplicationContext<Application>()
        val launcherIntent = Intent(Intent.ACTION_MAIN).addCategory(LEANBACK).setPackage(app.packageName)
        // single() fails unless exactly one activity of this app declares the leanback launcher
        // category.
        val activity = app.packageManager.queryIntentActivities(launcherIntent, 0).single().activityInfo
        launcherIntent.setClassName(activity.packageName, activity.name)

        ActivityScenario.launch<MainActivity>(launcherIntent).use {
            // The leanback-only app's name on screen shows that the rule flow has emitted at least
            // once.
            compose.waitUntil(10_000) { compose.onAllNodesWithText("Netflix").fetchSemanticsNodes().isNotEmpty() }
            // Android would now create the service that MainActivity started.
            val serviceIntent = shadowOf(app).nextStartedService
            // startCommand(0, 1) means no flags and start id 1, as for a first start.
            Robolectric.buildService(KeepAwakeService::class.java, serviceIntent).create().startCommand(0, 1)
            compose.waitForIdle()

            println("== Screen: ${activity.name} ==")
            texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println(it) }
            val notification = shadowOf(app.getSystemService(android.app.NotificationManager::class.java))
                .getNotification(KeepAwakeService.NOTIFICATION_ID)
            println("== Notification: ${notification.extras.getCharSequence("android.title")}: " +
                "${notification.extras.getCharSequence("android.text")} ==")
        }
    }

    /**
     * Depth-first: a node's own texts come before its children's, so the output follows tree
     * order.
     */
    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)
}
