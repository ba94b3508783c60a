/*
 * Robolectric tests for two ways KeepAwakeService is driven from outside: boot broadcasts, which
 * start it only while auto-start is on, and the accessibility monitor. The monitor's window-state
 * events record the app in front in AppSettingsManager, and a running service then applies that
 * app's stored rule.
 */
package com.example.service

import android.app.Application
import android.content.Intent
import android.view.accessibility.AccessibilityEvent
import androidx.test.core.app.ApplicationProvider
import com.example.LEANBACK
import com.example.NETFLIX
import com.example.awaitUntil
import com.example.data.db.KeepAwakeMode
import com.example.data.preferences.AppSettingsManager
import com.example.installApp
import com.example.lockHeld
import com.example.notificationText
import com.example.resetSingletons
import com.example.storeRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BootAndAccessibilityTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var settings: AppSettingsManager

    @Before
    fun setUp() {
        resetSingletons()
        settings = AppSettingsManager.getInstance(app)
    }

    /**
     * The broadcast is delivered on the main looper, so idling it runs the receiver before the
     * test asserts.
     */
    private fun boot(action: String) {
        app.sendBroadcast(Intent(action))
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    @Test
    fun bootStartsTheServiceOnlyWithAutoStartOn() {
        // Auto-start is never set here, so after the reset it must already be on for the
        // locked-boot action to start the service.
        boot(Intent.ACTION_LOCKED_BOOT_COMPLETED)
        assertEquals(KeepAwakeService::class.java.name, shadowOf(app).nextStartedService?.component?.className)

        settings.setAutoStartOnBoot(false)
        boot(Intent.ACTION_BOOT_COMPLETED)
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun windowStateEventReportsTheAppAndTheRunningServiceAppliesItsRule() {
        installApp(NETFLIX, "Netflix", false, LEANBACK)
        storeRule(NETFLIX, KeepAwakeMode.ALWAYS)
        // The service is only created, with no start command, so its onCreate alone must set up
        // rule application.
        val service = Robolectric.buildService(KeepAwakeService::class.java).create()
        val monitor = Robolectric.setupService(AppMonitorAccessibilityService::class.java)
        // The service's own first evaluation, with no app known yet, is over before the event.
        awaitUntil { notificationText() == "Monitoring foreground apps..." }

        monitor.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply {
            packageName = NETFLIX
        })

        // The foreground package and app name are set synchronously by the event, but the lock is
        // applied asynchronously, which is why only the lock is awaited.
        assertEquals(NETFLIX, settings.currentForegroundPackage.value)
        assertEquals("Netflix", settings.currentActiveAppName.value)
        awaitUntil { lockHeld() && settings.isAwakeLockedNow.value }
        service.destroy()
    }
}
