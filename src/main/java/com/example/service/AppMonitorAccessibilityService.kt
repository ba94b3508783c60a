/*
 * Turns each window-state change into a foreground-app update in the settings singleton, passing
 * the package name, its readable label and false.
 */
package com.example.service

import android.accessibilityservice.AccessibilityService
import android.view.accessibility.AccessibilityEvent
import com.example.data.preferences.AppSettingsManager

/**
 * Reports the app in front from window-state changes, for devices where usage access is not
 * granted; KeepAwakeService's collector of currentForegroundPackage applies that app's rule.
 */
class AppMonitorAccessibilityService : AccessibilityService() {

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        // Other event types are dropped, and so is a null event, because its eventType is null and
        // fails the comparison.
        if (event?.eventType != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return
        val packageName = event.packageName?.toString() ?: return
        // As in the service's poll, a failed label lookup shows the package name.
        val label = try {
            packageManager.getApplicationLabel(packageManager.getApplicationInfo(packageName, 0)).toString()
        } catch (e: Exception) {
            packageName
        }
        AppSettingsManager.getInstance(this).updateForegroundApp(packageName, label, false)
    }

    override fun onInterrupt() {}
}
