/*
 * Runs as a foreground service that keeps the screen on while the app in front calls for it.
 * onCreate posts the notification, starts collectors on several settings flows, and starts a loop
 * that polls every 2 seconds. Each poll reads the last resumed package from usage events and
 * passes it to checkAndApplyRuleForPackage. That method combines the manual flag, the global
 * screensaver flag and the package's database rule, then holds or drops a wake lock, an overlay
 * badge and the notification text. The lock, overlay fields and session fields are shared across
 * IO threads and the main thread, and the overlay window itself is only changed on the main
 * looper.
 */
package com.example.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.TextView

import androidx.core.app.NotificationCompat

import com.example.MainActivity
import com.example.R
import com.example.data.db.AppDatabase
import com.example.data.db.AppRuleEntity
import com.example.data.db.KeepAwakeMode
import com.example.data.preferences.AppSettingsManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collectLatest

class KeepAwakeService : Service() {

    /**
     * Uses a plain Job rather than a supervisor, so an exception that escapes any child coroutine
     * cancels the whole scope, including the poll loop and the settings collectors.
     */
    private val serviceScope = CoroutineScope(Dispatchers.IO + Job())
    
    /**
     * Only acquireWakeLock sets this and only releaseWakeLock clears it; both are synchronized on
     * the service instance.
     */
    private var wakeLock: PowerManager.WakeLock? = null
    private lateinit var powerManager: PowerManager
    private lateinit var windowManager: WindowManager
    private lateinit var usageStatsManager: UsageStatsManager
    
    /**
     * These overlay fields are read and written inside blocks posted to the main looper. The saved
     * position and compact flag record how the current view was built, so a change to either
     * forces a rebuild.
     */
    private var overlayView: View? = null
    private var isOverlayShowing = false
    private var currentOverlayPosition = ""
    private var currentIsCompact = false
    
    /**
     * Tracks the timeout session: the package whose session is running and its start in epoch
     * milliseconds, with 0 meaning no session. A halt does not reset them, so a timed-out app
     * stays halted until the package changes or keep-awake stops applying.
     */
    private var activeRulePackage: String? = null
    private var activeSessionStartTime = 0L

    /**
     * Assigned in onCreate; any access before that throws UninitializedPropertyAccessException.
     */
    lateinit var settingsManager: AppSettingsManager
    
    /**
     * Prevents a second poll loop. onDestroy clears it so that the while condition ends the loop.
     */
    private var isMonitoringLoopRunning = false

    companion object {
        const val CHANNEL_ID = "stay_awake_tv_channel"
        const val NOTIFICATION_ID = 1001
        const val ACTION_STOP_SERVICE = "com.example.ACTION_STOP_SERVICE"
        const val ACTION_TOGGLE_MANUAL = "com.example.ACTION_TOGGLE_MANUAL"
        const val ACTION_START_SERVICE = "com.example.ACTION_START_SERVICE"

        /**
         * Written in onCreate and onDestroy and readable from any thread, so other components can
         * check whether an instance exists.
         */
        @Volatile
        var isRunning = false
            private set

        fun startService(context: Context) {
            val intent = Intent(context, KeepAwakeService::class.java)
            intent.action = ACTION_START_SERVICE
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // startForegroundService requires the service to call startForeground shortly
                // after; onCreate does this before any command is handled.
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }

        fun stopService(context: Context) {
            val intent = Intent(context, KeepAwakeService::class.java)
            intent.action = ACTION_STOP_SERVICE
            // The stop request arrives as a start command that onStartCommand turns into stopSelf.
            // If the service is not running, this first creates it, which runs onCreate, and then
            // stops it.
            context.startService(intent)
        }
    }

    override fun onCreate() {
        super.onCreate()
        isRunning = true
        powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        usageStatsManager = getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        settingsManager = AppSettingsManager.getInstance(applicationContext)

        createNotificationChannel()
        // Called in onCreate rather than onStartCommand, so the foreground requirement is met
        // before the first intent is handled.
        startForeground(NOTIFICATION_ID, buildNotification("Monitoring active applications..."))

        // Listen for setting changes
        serviceScope.launch {
            settingsManager.globalMasterEnabled.collectLatest { enabled ->
                if (!enabled) {
                    releaseWakeLock()
                    removeOverlayWindow()
                } else {
                    evaluateAwakeState()
                }
            }
        }

        serviceScope.launch {
            // The emitted value is ignored; evaluateAwakeState rereads every flag itself.
            settingsManager.manualKeepAwakeActive.collectLatest {
                evaluateAwakeState()
            }
        }

        serviceScope.launch {
            settingsManager.currentForegroundPackage.collectLatest { pkg ->
                if (pkg.isNotEmpty() && settingsManager.globalMasterEnabled.value) {
                    checkAndApplyRuleForPackage(pkg)
                }
            }
        }

        startMonitoringLoop()
    }

    /**
     * A null intent, such as a sticky restart, and ACTION_START_SERVICE both fall through to a
     * full evaluation. The toggle only flips the stored flag and does not evaluate here.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_STOP_SERVICE -> {
                stopSelf()
                // Not sticky, so the system does not recreate a service that was stopped on
                // purpose.
                return START_NOT_STICKY
            }
            ACTION_TOGGLE_MANUAL -> {
                val current = settingsManager.manualKeepAwakeActive.value
                settingsManager.setManualKeepAwakeActive(!current)
                return START_STICKY
            }
        }
        evaluateAwakeState()
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onDestroy() {
        isRunning = false
        // Cancelling the scope ends the loop and the settings collectors, so a stopped service
        // no longer reacts to settings changes.
        isMonitoringLoopRunning = false
        serviceScope.cancel()
        releaseWakeLock()
        removeOverlayWindow()
        super.onDestroy()
    }

    private fun startMonitoringLoop() {
        // Makes the call idempotent, because onCreate runs once per instance while the flag guards
        // against a repeated start.
        if (isMonitoringLoopRunning) return
        isMonitoringLoopRunning = true
        
        serviceScope.launch {
            while (isMonitoringLoopRunning) {
                try {
                    if (!settingsManager.globalMasterEnabled.value) {
                        releaseWakeLock()
                        removeOverlayWindow()
                    } else {
                        // With no recent event the app already in front is checked again, so
                        // timeouts and setting changes apply while the user stays in one app.
                        val foregroundPkg = getForegroundPackageName() ?: settingsManager.currentForegroundPackage.value
                        if (!foregroundPkg.isNullOrEmpty()) {
                            // When a new package appears, it is stored first with the flag set to
                            // false. checkAndApplyRuleForPackage then stores it again with the
                            // real result.
                            if (foregroundPkg != settingsManager.currentForegroundPackage.value) {
                                var appLabel = foregroundPkg
                                try {
                                    val appInfo = packageManager.getApplicationInfo(foregroundPkg, 0)
                                    appLabel = packageManager.getApplicationLabel(appInfo).toString()
                                } catch (e: Exception) {}
                                settingsManager.updateForegroundApp(foregroundPkg, appLabel, false)
                            }
                            checkAndApplyRuleForPackage(foregroundPkg)
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                delay(2000L) // Poll foreground app every 2 seconds
            }
        }
    }

    /**
     * Decides keep-awake for one package. For example, with manual and global both off and a rule
     * of TIMEOUT_15M, the first call starts the session. A later call at 14 min 59 s gives 899000
     * / 60000 = 14 and keeps the lock, while one at 15 min 0 s gives 15 and halts.
     */
    suspend fun checkAndApplyRuleForPackage(pkgName: String) {
        // Returns without releasing anything; the collectors and the poll loop release the lock
        // when the master switch is off.
        if (!settingsManager.globalMasterEnabled.value) return

        val isManual = settingsManager.manualKeepAwakeActive.value
        val isGlobalScreensaverBlock = settingsManager.preventScreensaverGlobally.value

        var rule: AppRuleEntity? = null
        try {
            // A database failure is treated as if no rule exists, so only the manual and global
            // flags can keep the screen awake.
            rule = AppDatabase.getDatabase(applicationContext).appRuleDao().getRuleForPackage(pkgName)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        val isRuledKeepAwake = rule?.keepAwakeEnabled == true
        val shouldKeepAwake = isManual || isGlobalScreensaverBlock || isRuledKeepAwake

        // Update foreground app name in settings manager store
        var appLabel = pkgName
        try {
            val appInfo = packageManager.getApplicationInfo(pkgName, 0)
            appLabel = packageManager.getApplicationLabel(appInfo).toString()
        } catch (e: Exception) {}
        settingsManager.updateForegroundApp(pkgName, appLabel, shouldKeepAwake)

        if (shouldKeepAwake) {
            // A rule's mode wins over manual and global. A timeout rule can therefore halt
            // keep-awake even while manual override is on, and a rule with a null mode falls back
            // to ALWAYS.
            val mode = if (isRuledKeepAwake) {
                KeepAwakeMode.fromName(rule?.mode ?: KeepAwakeMode.ALWAYS.name)
            } else if (isManual) {
                KeepAwakeMode.ALWAYS
            } else {
                KeepAwakeMode.PREVENT_SCREENSAVER
            }

            var shouldHalt = false
            // The session continues only while the same package stays in front. Switching to
            // another app and back restarts the timer from zero.
            if (activeRulePackage == pkgName && activeSessionStartTime > 0) {
                val elapsedMins = (System.currentTimeMillis() - activeSessionStartTime) / 60000L
                when (mode) {
                    // Elapsed time uses integer minutes, and modes other than these three never
                    // halt.
                    KeepAwakeMode.TIMEOUT_15M -> if (elapsedMins >= 15L) shouldHalt = true
                    KeepAwakeMode.TIMEOUT_30M -> if (elapsedMins >= 30L) shouldHalt = true
                    KeepAwakeMode.TIMEOUT_1H -> if (elapsedMins >= 60L) shouldHalt = true
                    else -> {}
                }
            } else {
                activeRulePackage = pkgName
                activeSessionStartTime = System.currentTimeMillis()
            }

            if (!shouldHalt) {
                acquireWakeLock()
                showOrUpdateOverlayWindow(appLabel, mode)
                updateNotification("Screen Awake Active for $appLabel")
            } else {
                // The lock goes, so the status no longer reports the screen as kept awake.
                settingsManager.updateForegroundApp(pkgName, appLabel, false)
                releaseWakeLock()
                removeOverlayWindow()
                updateNotification("Timeout reached for $appLabel")
            }
        } else {
            // Clearing the session here means a halted app gets a fresh timer the next time
            // keep-awake applies to it.
            activeRulePackage = null
            activeSessionStartTime = 0L
            releaseWakeLock()
            removeOverlayWindow()
            updateNotification("Monitoring: $appLabel")
        }
    }

    /**
     * Returns at once and does its work on an IO coroutine. With no known foreground package,
     * manual and global apply directly, without rule lookup or session tracking.
     */
    fun evaluateAwakeState() {
        serviceScope.launch {
            val currentPkg = settingsManager.currentForegroundPackage.value
            val isManual = settingsManager.manualKeepAwakeActive.value
            val isGlobalScreensaverBlock = settingsManager.preventScreensaverGlobally.value

            if (currentPkg.isNotEmpty()) {
                checkAndApplyRuleForPackage(currentPkg)
            } else {
                if (isManual || isGlobalScreensaverBlock) {
                    acquireWakeLock()
                    showOrUpdateOverlayWindow(
                        if (isManual) "Manual Override" else "Global Block Screensaver",
                        if (isManual) KeepAwakeMode.ALWAYS else KeepAwakeMode.PREVENT_SCREENSAVER
                    )
                    updateNotification(if (isManual) "Manual Override" else "Global Block Screensaver")
                } else {
                    releaseWakeLock()
                    removeOverlayWindow()
                    updateNotification("Monitoring foreground apps...")
                }
            }
        }
    }

    /**
     * Walks the events in time order and keeps the last ACTIVITY_RESUMED package, so the most
     * recent resume wins. One Event object is reused for every read.
     */
    private fun getForegroundPackageName(): String? {
        val endTime = System.currentTimeMillis()
        // 10 s window. With no ACTIVITY_RESUMED event in it, this returns null and the loop checks
        // the app already in front again.
        val startTime = endTime - 1000 * 10 // Look back 10 seconds for event
        val usageEvents = usageStatsManager.queryEvents(startTime, endTime)
        var lastPkg: String? = null
        val event = UsageEvents.Event()
        while (usageEvents.hasNextEvent()) {
            usageEvents.getNextEvent(event)
            if (event.eventType == UsageEvents.Event.ACTIVITY_RESUMED) {
                lastPkg = event.packageName
            }
        }
        return lastPkg
    }

    // Synchronized: the poll and the collectors apply rules on parallel IO threads, and two
    // unsynchronized acquires would each create a lock, leaving one held that is never released.
    @Synchronized
    private fun acquireWakeLock() {
        // An already held lock is kept, so repeated polls do not stack new locks.
        if (wakeLock?.isHeld == true) return
        @Suppress("DEPRECATION")
        val wl = powerManager.newWakeLock(
            PowerManager.SCREEN_BRIGHT_WAKE_LOCK or PowerManager.ON_AFTER_RELEASE,
            "StayAwakeTV:KeepScreenOnWakeLock"
        )
        // 12 h is 43,200,000 ms. After that the system drops the lock, isHeld turns false, and the
        // next acquire creates a new one.
        wl.acquire(12 * 60 * 60 * 1000L) // Max 12 hour timeout
        wakeLock = wl
    }

    /**
     * Always nulls the field, even when release throws, so the next acquire starts fresh.
     */
    @Synchronized
    fun releaseWakeLock() {
        try {
            if (wakeLock?.isHeld == true) {
                wakeLock?.release()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        wakeLock = null
    }

    private fun showOrUpdateOverlayWindow(activeAppName: String, mode: KeepAwakeMode) {
        // Without overlay permission no badge is shown, but the wake lock taken by the caller
        // stays held.
        if (!Settings.canDrawOverlays(this)) return
        
        if (!settingsManager.showOverlayBadge.value) {
            removeOverlayWindow()
            return
        }

        // The settings are read on the calling thread; only the window work is posted to the main
        // looper.
        val position = settingsManager.overlayPosition.value
        val compact = settingsManager.isCompactWidget.value

        Handler(Looper.getMainLooper()).post {
            try {
                // If view exists but position/layout type changed, reset view
                if (overlayView != null && (currentOverlayPosition != position || currentIsCompact != compact)) {
                    removeOverlayWindow()
                }

                if (overlayView == null) {
                    currentOverlayPosition = position
                    currentIsCompact = compact
                    val layoutInflater = LayoutInflater.from(this)
                    val layoutRes = if (currentIsCompact) R.layout.layout_overlay_badge_compact else R.layout.layout_overlay_badge
                    overlayView = layoutInflater.inflate(layoutRes, null)

                    val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    } else {
                        @Suppress("DEPRECATION")
                        WindowManager.LayoutParams.TYPE_PHONE
                    }

                    // Not focusable and not touchable, so input passes through to the app behind.
                    // KEEP_SCREEN_ON also keeps the screen on for as long as the badge window is
                    // attached, separately from the wake lock.
                    val params = WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        type,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE or
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                        android.graphics.PixelFormat.TRANSLUCENT
                    )

                    params.gravity = getGravityForPosition(position)
                    // Pixel offsets from the edges chosen by gravity: 16 for compact, 32 for full.
                    params.x = if (currentIsCompact) 16 else 32
                    params.y = if (currentIsCompact) 16 else 32

                    windowManager.addView(overlayView, params)
                    isOverlayShowing = true
                }

                // Update text or styling
                if (!currentIsCompact) {
                    overlayView?.findViewById<TextView>(R.id.tvOverlayAppName)?.text = activeAppName
                    overlayView?.findViewById<TextView>(R.id.tvOverlayMode)?.text = "💡 ${mode.displayName}"
                } else {
                    // Compact dots
                    val dotIndicator = overlayView?.findViewById<View>(R.id.compactIndicator)
                    val bgRes = if (mode == KeepAwakeMode.ALWAYS) R.drawable.bg_indicator_dot_always else R.drawable.bg_indicator_dot_prevent
                    dotIndicator?.setBackgroundResource(bgRes)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun removeOverlayWindow() {
        // Removal itself always happens on the main thread. Off it the removal is always posted,
        // so it also removes a badge whose show was posted just before and has not run yet.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            if (isOverlayShowing && overlayView != null) removeOverlayWindowInternal()
        } else {
            Handler(Looper.getMainLooper()).post {
                removeOverlayWindowInternal()
            }
        }
    }

    private fun removeOverlayWindowInternal() {
        try {
            overlayView?.let {
                // A failed removal still clears both fields below, so the next show builds a new
                // view.
                windowManager.removeView(it)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        overlayView = null
        isOverlayShowing = false
    }

    private fun getGravityForPosition(pos: String): Int {
        // Any unrecognised position, including an empty one, falls back to top right.
        return when (pos) {
            "TOP_RIGHT" -> Gravity.TOP or Gravity.END
            "TOP_LEFT" -> Gravity.TOP or Gravity.START
            "BOTTOM_LEFT" -> Gravity.BOTTOM or Gravity.START
            "BOTTOM_RIGHT" -> Gravity.BOTTOM or Gravity.END
            else -> Gravity.TOP or Gravity.END
        }
    }

    private fun createNotificationChannel() {
        // Channels exist only from Android O; below that, the channel ID passed to the builder is
        // ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "StayAwake TV Foreground Monitor",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "Keeps screen awake for selected Google TV & Android apps"
                enableLights(false)
                enableVibration(false)
            }
            val manager = getSystemService(NotificationManager::class.java)
            manager.createNotificationChannel(channel)
        }
    }

    private fun buildNotification(statusText: String): Notification {
        // Each PendingIntent has its own request code and is immutable. The toggle and stop
        // actions come back into onStartCommand.
        val openAppIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val toggleIntent = PendingIntent.getService(
            this,
            1,
            Intent(this, KeepAwakeService::class.java).apply { action = ACTION_TOGGLE_MANUAL },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val stopServiceIntent = PendingIntent.getService(
            this,
            2,
            Intent(this, KeepAwakeService::class.java).apply { action = ACTION_STOP_SERVICE },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("StayAwake TV Service")
            .setContentText(statusText)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentIntent(openAppIntent)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .addAction(0, "Quick Toggle", toggleIntent)
            .addAction(0, "Stop", stopServiceIntent)
            .build()
    }

    private fun updateNotification(statusText: String) {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Reusing NOTIFICATION_ID replaces the foreground notification in place instead of adding
        // a new one.
        manager.notify(NOTIFICATION_ID, buildNotification(statusText))
    }
}
