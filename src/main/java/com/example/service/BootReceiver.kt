/*
 * Starts KeepAwakeService from the boot broadcasts, but only when the stored auto-start flag is
 * on.
 */
package com.example.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.example.data.preferences.AppSettingsManager

/**
 * Starts monitoring after boot when auto-start is on. It also receives LOCKED_BOOT_COMPLETED:
 * settings and rules live in device-protected storage, so they can be read before unlock.
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Reads the stored flag's current value synchronously; when it is off, nothing is started.
        if (AppSettingsManager.getInstance(context).autoStartOnBoot.value) {
            KeepAwakeService.startService(context)
        }
    }
}
