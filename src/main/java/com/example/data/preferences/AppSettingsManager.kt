/*
 * Keeps user settings in device-protected SharedPreferences and mirrors each one in a StateFlow,
 * so observers see every change right away. At construction each flow is seeded from its stored
 * value or a default. Each setter writes the preference and then updates its flow. Three more
 * flows hold the current foreground app, its name and its lock state. These are never persisted,
 * so they start empty or false in every new process. Callers share one process-wide instance
 * obtained through getInstance.
 */
package com.example.data.preferences

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AppSettingsManager(context: Context) {

    /**
     * Device-protected storage can be read before the user's first unlock after a reboot. It is a
     * separate store from the default credential-protected preferences, so values saved there are
     * not seen here.
     */
    private val prefs: SharedPreferences = context.createDeviceProtectedStorageContext()
        .getSharedPreferences("stay_awake_prefs", Context.MODE_PRIVATE)

    // Global Master Toggle
    private val _globalMasterEnabled = MutableStateFlow(prefs.getBoolean(KEY_GLOBAL_MASTER_ENABLED, true))
    val globalMasterEnabled: StateFlow<Boolean> = _globalMasterEnabled.asStateFlow()

    // Auto-Start on Boot Toggle
    private val _autoStartOnBoot = MutableStateFlow(prefs.getBoolean(KEY_AUTO_START_ON_BOOT, true))
    val autoStartOnBoot: StateFlow<Boolean> = _autoStartOnBoot.asStateFlow()

    // Show Overlay Badge Toggle
    private val _showOverlayBadge = MutableStateFlow(prefs.getBoolean(KEY_SHOW_OVERLAY_BADGE, true))
    val showOverlayBadge: StateFlow<Boolean> = _showOverlayBadge.asStateFlow()

    // Compact Widget Mode Toggle
    private val _isCompactWidget = MutableStateFlow(prefs.getBoolean(KEY_COMPACT_WIDGET, false))
    val isCompactWidget: StateFlow<Boolean> = _isCompactWidget.asStateFlow()

    // Overlay Screen Position
    private val _overlayPosition = MutableStateFlow(prefs.getString(KEY_OVERLAY_POSITION, "TOP_RIGHT") ?: "TOP_RIGHT")
    val overlayPosition: StateFlow<String> = _overlayPosition.asStateFlow()

    // Manual Keep-Awake Toggle
    private val _manualKeepAwakeActive = MutableStateFlow(prefs.getBoolean(KEY_MANUAL_KEEP_AWAKE, false))
    val manualKeepAwakeActive: StateFlow<Boolean> = _manualKeepAwakeActive.asStateFlow()

    // Global Prevent Screen Saver/Daydream Mode Toggle
    private val _preventScreensaverGlobally = MutableStateFlow(prefs.getBoolean(KEY_PREVENT_SCREENSAVER_GLOBAL, false))
    val preventScreensaverGlobally: StateFlow<Boolean> = _preventScreensaverGlobally.asStateFlow()

    // Runtime foreground app tracker StateFlows
    private val _currentForegroundPackage = MutableStateFlow("")
    val currentForegroundPackage: StateFlow<String> = _currentForegroundPackage.asStateFlow()

    private val _currentActiveAppName = MutableStateFlow("")
    val currentActiveAppName: StateFlow<String> = _currentActiveAppName.asStateFlow()

    private val _isAwakeLockedNow = MutableStateFlow(false)
    val isAwakeLockedNow: StateFlow<Boolean> = _isAwakeLockedNow.asStateFlow()

    /**
     * apply() only queues the disk write, and the flow is updated at once, so collectors may see
     * the new value before it is on disk. Setting the same value twice emits nothing the second
     * time, because StateFlow skips equal values.
     */
    fun setGlobalMasterEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_GLOBAL_MASTER_ENABLED, enabled).apply()
        _globalMasterEnabled.value = enabled
    }

    fun setAutoStartOnBoot(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_AUTO_START_ON_BOOT, enabled).apply()
        _autoStartOnBoot.value = enabled
    }

    fun setShowOverlayBadge(show: Boolean) {
        prefs.edit().putBoolean(KEY_SHOW_OVERLAY_BADGE, show).apply()
        _showOverlayBadge.value = show
    }

    fun setCompactWidget(compact: Boolean) {
        prefs.edit().putBoolean(KEY_COMPACT_WIDGET, compact).apply()
        _isCompactWidget.value = compact
    }

    fun setOverlayPosition(position: String) {
        prefs.edit().putString(KEY_OVERLAY_POSITION, position).apply()
        _overlayPosition.value = position
    }

    fun setManualKeepAwakeActive(active: Boolean) {
        prefs.edit().putBoolean(KEY_MANUAL_KEEP_AWAKE, active).apply()
        _manualKeepAwakeActive.value = active
    }

    fun setPreventScreensaverGlobally(prevent: Boolean) {
        prefs.edit().putBoolean(KEY_PREVENT_SCREENSAVER_GLOBAL, prevent).apply()
        _preventScreensaverGlobally.value = prevent
    }

    /**
     * Each flow is set separately. The package goes last: KeepAwakeService's collector of it
     * applies the rule and publishes the lock state, which must not then be overwritten here.
     */
    fun updateForegroundApp(packageName: String, appName: String, isLocked: Boolean) {
        _currentActiveAppName.value = appName
        _isAwakeLockedNow.value = isLocked
        _currentForegroundPackage.value = packageName
    }

    companion object {
        /**
         * These strings are the stored key names. Renaming one leaves earlier saved values unread,
         * and that setting falls back to its default.
         */
        private const val KEY_GLOBAL_MASTER_ENABLED = "global_master_enabled"
        private const val KEY_AUTO_START_ON_BOOT = "auto_start_on_boot"
        private const val KEY_SHOW_OVERLAY_BADGE = "show_overlay_badge"
        private const val KEY_COMPACT_WIDGET = "compact_widget"
        private const val KEY_OVERLAY_POSITION = "overlay_position"
        private const val KEY_MANUAL_KEEP_AWAKE = "manual_keep_awake"
        private const val KEY_PREVENT_SCREENSAVER_GLOBAL = "prevent_screensaver_global"

        @Volatile
        private var INSTANCE: AppSettingsManager? = null

        /**
         * Uses double-checked locking: the null check is repeated inside the lock so that two
         * racing callers cannot build two instances. Only the application context is kept, so no
         * Activity is held. After the first call, the context argument is ignored.
         */
        fun getInstance(context: Context): AppSettingsManager {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: run {
                    val instance = AppSettingsManager(context.applicationContext)
                    INSTANCE = instance
                    instance
                }
            }
        }
    }
}
