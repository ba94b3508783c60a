/*
 * Hosts the single Compose screen and connects it to the platform. onCreate builds the rule
 * repository over the Room database, takes the settings singleton, reads the permissions and
 * starts the keep-awake service, all before any UI is set. permissionState is Compose state, so
 * each refreshPermissions call recomposes MainScreen with the new grants; the calls come from
 * onCreate, onResume, the notification prompt's callback and the screen's Refresh button. The
 * grant callbacks only open a system screen or the runtime prompt, and the outcome is picked up by
 * the next refresh.
 */
package com.example

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.example.data.db.AppDatabase
import com.example.data.preferences.AppSettingsManager
import com.example.data.repository.AppRuleRepository
import com.example.service.KeepAwakeService
import com.example.ui.MainScreen
import com.example.ui.PermissionState
import com.example.ui.theme.cyanPrimary
import com.example.ui.theme.tvBackground
import com.example.ui.theme.tvSurface

/**
 * The app's only screen: settings, the live status, missing permissions and one card per app. It
 * starts KeepAwakeService, which applies the rules and settings stored here.
 */
class MainActivity : ComponentActivity() {

    /**
     * Starts null but is filled by refreshPermissions before setContent runs, so MainScreen is
     * composed from the first frame.
     */
    private var permissionState by mutableStateOf<PermissionState?>(null)

    /**
     * A field initializer because result launchers must be registered before the activity reaches
     * STARTED. The granted flag it receives is ignored; the whole state is read again instead.
     */
    private val notificationPermissionRequest =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { refreshPermissions() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val repository = AppRuleRepository(applicationContext, AppDatabase.getDatabase(this).appRuleDao())
        val settingsManager = AppSettingsManager.getInstance(this)
        refreshPermissions()
        // Runs on every onCreate, so opening the app starts monitoring even when auto-start on
        // boot is off.
        KeepAwakeService.startService(this)

        setContent {
            MaterialTheme(
                colorScheme = darkColorScheme(primary = cyanPrimary, background = tvBackground, surface = tvSurface)
            ) {
                // While the state is still null, nothing is drawn inside the theme.
                permissionState?.let { state ->
                    MainScreen(
                        repository = repository,
                        settingsManager = settingsManager,
                        permissionState = state,
                        onGrantOverlay = {
                            startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))
                        },
                        onGrantUsage = { startActivity(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)) },
                        onGrantAccessibility = { startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)) },
                        onGrantNotifications = {
                            notificationPermissionRequest.launch(Manifest.permission.POST_NOTIFICATIONS)
                        },
                        onRefreshPermissions = ::refreshPermissions
                    )
                }
            }
        }
    }

    /** The system screens that grant permissions return here, so they are read again. */
    override fun onResume() {
        super.onResume()
        refreshPermissions()
    }

    /**
     * mutableStateOf compares values structurally by default, so a read that returns the same
     * grants does not recompose anything.
     */
    private fun refreshPermissions() {
        permissionState = PermissionState.read(this)
    }
}
