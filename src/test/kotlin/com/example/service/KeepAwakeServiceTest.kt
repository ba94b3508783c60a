/*
 * Robolectric tests of KeepAwakeService: its foreground notification, how it finds the app in
 * front from usage events, the order in which a rule, the manual override and the global setting
 * win, the overlay badge, the timeout halt and stopping. Shadows stand in for the system.
 * ShadowWindowManagerImpl lists the badge views, the UsageStatsManager shadow feeds resume events,
 * and ShadowSystemClock moves time. Each test starts the service through startService, which waits
 * until the notification text settles, then drives evaluations directly or through settings
 * changes. Results that arrive asynchronously are polled with awaitUntil.
 */
package com.example.service

import android.app.Application
import android.app.Notification
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.example.LEANBACK
import com.example.NETFLIX
import com.example.MainActivity
import com.example.R
import com.example.awaitUntil
import com.example.data.db.KeepAwakeMode
import com.example.data.preferences.AppSettingsManager
import com.example.installApp
import com.example.lockHeld
import com.example.notificationText
import com.example.resetSingletons
import com.example.storeRule
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowSystem
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration

/** The service's package is instrumented so that its System.currentTimeMillis follows Robolectric's clock. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.example.service"])
class KeepAwakeServiceTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var settings: AppSettingsManager
    /**
     * Only startService sets this, which is why tearDown checks isInitialized before destroying.
     */
    private lateinit var controller: ServiceController<KeepAwakeService>

    @Before
    fun setUp() {
        resetSingletons()
        settings = AppSettingsManager.getInstance(app)
        installApp(NETFLIX, "Netflix", false, LEANBACK)
        installApp(VLC, "VLC", false, LEANBACK)
        installApp(ARCADE, "Retro Arcade", false, Intent.CATEGORY_LAUNCHER)
        // Overlay permission is granted by default; one test revokes it before starting the
        // service.
        ShadowSettings.setCanDrawOverlays(true)
    }

    @After
    fun tearDown() {
        // Destroying the controller keeps a service started by one test from outliving it into the
        // next.
        if (::controller.isInitialized) controller.destroy()
    }

    /**
     * Starts the service as MainActivity does, lets Android create it, and waits until its first
     * evaluations have settled on [settledText], so that none of them lands after the test's steps.
     */
    private fun startService(settledText: String = "Monitoring foreground apps..."): KeepAwakeService {
        KeepAwakeService.startService(app)
        // The service is built with the very intent that startService queued, so its
        // onStartCommand receives that intent.
        controller = Robolectric.buildService(KeepAwakeService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        awaitUntil { notificationText() == settledText }
        return controller.get()
    }

    /**
     * Every view added through the window manager counts as a badge.
     */
    private fun badges(): List<View> =
        Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE)).views

    /**
     * single() fails on zero badges as well as on more than one, so each caller also checks that
     * exactly one badge is shown.
     */
    private fun badgeText(id: Int) = badges().single().findViewById<TextView>(id).text.toString()

    /**
     * runBlocking waits for the suspend evaluation to finish, and idling the main looper runs any
     * work it posted there before the test asserts.
     */
    private fun apply(service: KeepAwakeService, packageName: String) = runBlocking {
        service.checkAndApplyRuleForPackage(packageName)
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    @Test
    fun startsInForegroundWithChannelActionsAndOpenAppIntent() {
        val service = startService()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("StayAwake TV Service", notification.extras.getCharSequence(Notification.EXTRA_TITLE))
        assertEquals(KeepAwakeService.CHANNEL_ID, notification.channelId)
        assertEquals(listOf("Quick Toggle", "Stop"), notification.actions.map { it.title.toString() })
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component?.className)
        val info = app.packageManager.getServiceInfo(ComponentName(app, KeepAwakeService::class.java), 0)
        // The service info is read from the package manager, so this checks the foreground service
        // type declared for the service, not one passed at runtime.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE, info.foregroundServiceType)
    }

    @Test
    fun pollFindsAppInFrontAndAppliesItsRule() {
        storeRule(NETFLIX, KeepAwakeMode.ALWAYS)
        val usage = shadowOf(app.getSystemService(UsageStatsManager::class.java))
        // The resume event is stamped one second before the clock's current time, so it already
        // lies in the past when the service queries usage events.
        usage.addEvent(NETFLIX, ShadowSystem.currentTimeMillis() - 1_000, UsageEvents.Event.ACTIVITY_RESUMED)

        startService("Screen Awake Active for Netflix")
        // The lock and the badge may come after the notification text that startService waited
        // for, so both are awaited.
        awaitUntil { lockHeld() && badges().size == 1 }

        assertEquals(NETFLIX, settings.currentForegroundPackage.value)
        assertEquals("Netflix", settings.currentActiveAppName.value)
        assertTrue(settings.isAwakeLockedNow.value)
        assertEquals("Netflix", badgeText(R.id.tvOverlayAppName))
        assertEquals("💡 Always Screen On", badgeText(R.id.tvOverlayMode))
        val params = badges().single().layoutParams as WindowManager.LayoutParams
        // With no overlay position set, the badge sits at the top end corner.
        assertEquals(Gravity.TOP or Gravity.END, params.gravity)
    }

    /** The app resumes once and stays in front: the halt and the next app come from the service's own poll. */
    @Test
    fun pollHaltsTimeoutAtItsMinuteAndSwitchingAppsRestartsTheSession() {
        storeRule(NETFLIX, KeepAwakeMode.TIMEOUT_15M)
        storeRule(VLC, KeepAwakeMode.TIMEOUT_15M)
        val usage = shadowOf(app.getSystemService(UsageStatsManager::class.java))
        usage.addEvent(NETFLIX, ShadowSystem.currentTimeMillis() - 1_000, UsageEvents.Event.ACTIVITY_RESUMED)
        val service = startService("Screen Awake Active for Netflix")
        assertTrue(lockHeld())

        // 15 minutes minus one second is still inside TIMEOUT_15M, so this evaluation keeps the
        // lock.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(15).minusSeconds(1))
        apply(service, NETFLIX)
        assertTrue(lockHeld())

        // One more second reaches exactly 15 minutes, and the service's own poll then halts the
        // session.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        awaitUntil { notificationText() == "Timeout reached for Netflix" && !lockHeld() && badges().isEmpty() }
        assertFalse(settings.isAwakeLockedNow.value)

        // VLC's resume starts a new session with its own 15-minute timeout, so it takes the lock
        // again even though Netflix has timed out.
        usage.addEvent(VLC, ShadowSystem.currentTimeMillis() - 1_000, UsageEvents.Event.ACTIVITY_RESUMED)
        awaitUntil { lockHeld() && notificationText() == "Screen Awake Active for VLC" }
    }

    @Test
    fun ruleModeComesBeforeManualBeforeGlobalAndNoRuleReleases() {
        settings.setPreventScreensaverGlobally(true)
        settings.setManualKeepAwakeActive(true)
        val service = startService("Manual Override")
        storeRule(NETFLIX, KeepAwakeMode.TIMEOUT_30M)

        // The enabled rule's TIMEOUT_30M wins over both the manual override and the global
        // setting.
        apply(service, NETFLIX)
        assertEquals("💡 30 Minutes Override", badgeText(R.id.tvOverlayMode))

        // With the rule disabled, the manual override applies, and the badge shows it as Always
        // Screen On.
        storeRule(NETFLIX, KeepAwakeMode.TIMEOUT_30M, enabled = false)
        apply(service, NETFLIX)
        assertEquals("💡 Always Screen On", badgeText(R.id.tvOverlayMode))

        settings.setManualKeepAwakeActive(false)
        apply(service, NETFLIX)
        assertEquals("💡 Prevent Screensaver", badgeText(R.id.tvOverlayMode))
        assertTrue(lockHeld())

        settings.setPreventScreensaverGlobally(false)
        // Nothing applies any more: the manual override and the global setting are off, and ARCADE
        // has no rule. So the service only monitors, releases the lock and removes the badge.
        apply(service, ARCADE)
        assertEquals("Monitoring: Retro Arcade", notificationText())
        assertFalse(lockHeld())
        assertTrue(badges().isEmpty())
    }

    @Test
    fun compactBadgeDotTellsAlwaysFromOtherModesAtChosenCorner() {
        val service = startService()
        // The compact style and the BOTTOM_LEFT position are set before any app is evaluated, so
        // the first badge is built with them, and BOTTOM_LEFT maps to BOTTOM or START.
        settings.setCompactWidget(true)
        settings.setOverlayPosition("BOTTOM_LEFT")
        storeRule(NETFLIX, KeepAwakeMode.ALWAYS)
        storeRule(VLC, KeepAwakeMode.PREVENT_SCREENSAVER)

        apply(service, NETFLIX)
        val dot = badges().single().findViewById<View>(R.id.compactIndicator)
        // ALWAYS gets the always dot, and PREVENT_SCREENSAVER gets the prevent dot.
        assertEquals(R.drawable.bg_indicator_dot_always, shadowOf(dot.background).createdFromResId)
        assertEquals(Gravity.BOTTOM or Gravity.START, (badges().single().layoutParams as WindowManager.LayoutParams).gravity)

        apply(service, VLC)
        val preventDot = badges().single().findViewById<View>(R.id.compactIndicator)
        assertEquals(R.drawable.bg_indicator_dot_prevent, shadowOf(preventDot.background).createdFromResId)
    }

    @Test
    fun withoutOverlayPermissionTheLockIsHeldWithNoBadge() {
        // This must be set before the service starts.
        ShadowSettings.setCanDrawOverlays(false)
        val service = startService()
        storeRule(NETFLIX, KeepAwakeMode.ALWAYS)
        apply(service, NETFLIX)
        assertTrue(lockHeld())
        assertTrue(badges().isEmpty())
    }

    @Test
    fun manualAndGlobalHoldWithNoAppAndMasterOffReleasesAll() {
        // The manual override alone holds the lock with no app in front, and the badge then shows
        // "Manual Override" as its name.
        settings.setManualKeepAwakeActive(true)
        startService("Manual Override")
        awaitUntil { lockHeld() && badges().size == 1 }
        assertEquals("Manual Override", badgeText(R.id.tvOverlayAppName))

        // No evaluation is called here, so the service has to react to the master switch by
        // itself, releasing the lock even with the manual override still on.
        settings.setGlobalMasterEnabled(false)
        awaitUntil { !lockHeld() && badges().isEmpty() }
    }

    /** Evaluations run at once on IO threads, as the collectors and start commands run them. */
    @Test
    fun evaluationsAtOnceHoldOneLockThatManualOffReleases() {
        val service = startService()
        repeat(20) {
            settings.setManualKeepAwakeActive(true)
            repeat(8) { service.evaluateAwakeState() }
            awaitUntil { lockHeld() }
            settings.setManualKeepAwakeActive(false)
            awaitUntil { !lockHeld() && badges().isEmpty() }
        }
    }

    @Test
    fun notificationQuickToggleFlipsManualAndStopReleasesAll() {
        startService()
        val toggle = Intent(app, KeepAwakeService::class.java).setAction(KeepAwakeService.ACTION_TOGGLE_MANUAL)
        // The toggle flips the manual setting before startCommand returns, while the lock comes
        // later and is awaited.
        controller.withIntent(toggle).startCommand(0, 2)
        assertTrue(settings.manualKeepAwakeActive.value)
        awaitUntil { lockHeld() && notificationText() == "Manual Override" }

        val stop = Intent(app, KeepAwakeService::class.java).setAction(KeepAwakeService.ACTION_STOP_SERVICE)
        // The stop action makes the service stop itself, and controller.destroy then runs its
        // onDestroy, after which the lock and badge must be gone and isRunning false.
        controller.withIntent(stop).startCommand(0, 3)
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        controller.destroy()
        awaitUntil { !lockHeld() && badges().isEmpty() }
        assertFalse(KeepAwakeService.isRunning)

        // A stopped service no longer applies rules when the app in front changes.
        storeRule(NETFLIX, KeepAwakeMode.ALWAYS)
        // With the service destroyed, a new app in front that has an ALWAYS rule must not take the
        // lock or show a badge.
        settings.updateForegroundApp(NETFLIX, "Netflix", false)
        awaitUntil { !lockHeld() && badges().isEmpty() }
    }

    /**
     * These are the package names of the two extra apps that setUp installs next to Netflix.
     */
    private companion object {
        const val VLC = "org.videolan.vlc"
        const val ARCADE = "com.retro.arcade"
    }
}
