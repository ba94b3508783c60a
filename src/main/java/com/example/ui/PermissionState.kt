/*
 * Takes a snapshot of the grants the screen reports and derives from it whether setup is complete.
 * read queries app ops for usage access, the runtime permission for notifications, the overlay
 * setting and the secure accessibility setting. The two methods work only on those stored values,
 * so the result stays as it was until read runs again.
 */
package com.example.ui

import android.Manifest
import android.app.AppOpsManager
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Process
import android.provider.Settings
import com.example.service.AppMonitorAccessibilityService

/**
 * What the app has been granted, read once by [read]; the screen reads it again when it comes back
 * from a system screen.
 */
data class PermissionState(
    val hasOverlayPermission: Boolean,
    val hasUsageStatsPermission: Boolean,
    val hasNotificationPermission: Boolean,
    /** Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES: flattened component names joined by ':'. */
    val enabledAccessibilityServices: String
) {
    /**
     * Only the class part is compared. Example: an empty setting splits into [""],
     * unflattenFromString returns null for it, and the result is false.
     */
    fun isAccessibilityEnabled(): Boolean = enabledAccessibilityServices.split(':').any {
        ComponentName.unflattenFromString(it)?.className == AppMonitorAccessibilityService::class.java.name
    }

    /**
     * The overlay shows the badge, usage access or the accessibility monitor finds the app in
     * front, and notifications show the service's status.
     */
    fun isFullyConfigured(): Boolean =
        hasOverlayPermission && (hasUsageStatsPermission || isAccessibilityEnabled()) && hasNotificationPermission

    companion object {
        fun read(context: Context): PermissionState {
            val appOps = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
            @Suppress("DEPRECATION")
            val usageMode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From API 29 the unsafe variant replaces the deprecated check; both return a mode
                // instead of throwing.
                appOps.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName)
            } else {
                appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName)
            }
            // Notifications need a runtime grant from API 33; below that they are allowed.
            val notifications = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
            // For usage access, only MODE_ALLOWED counts; MODE_DEFAULT and the refusing modes all
            // read as not granted.
            return PermissionState(
                hasOverlayPermission = Settings.canDrawOverlays(context),
                hasUsageStatsPermission = usageMode == AppOpsManager.MODE_ALLOWED,
                hasNotificationPermission = notifications,
                enabledAccessibilityServices = Settings.Secure.getString(
                    context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
                ) ?: ""
            )
        }
    }
}
