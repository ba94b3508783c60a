/*
 * Builds the two-pane TV screen from live sources. The rule list comes from the repository's flow
 * and every setting from a StateFlow of AppSettingsManager, so changes, whether made here or
 * elsewhere, arrive by recomposition rather than callbacks. User actions go back to those same
 * sources: switches call the settings setters, while card toggles and mode picks launch repository
 * writes in the composition's coroutine scope. The only state held locally is which package's mode
 * list is open.
 */
package com.example.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.db.KeepAwakeMode
import com.example.data.preferences.AppSettingsManager
import com.example.data.repository.AppRuleInfo
import com.example.data.repository.AppRuleRepository
import com.example.ui.components.AppRuleCard
import com.example.ui.components.PermissionWarningBanner
import com.example.ui.components.TvFocusableCard
import com.example.ui.theme.cyanPrimary
import com.example.ui.theme.emeraldActive
import com.example.ui.theme.textPrimary
import com.example.ui.theme.textSecondary
import com.example.ui.theme.tvBackground
import com.example.ui.theme.tvSurface
import com.example.ui.theme.tvSurfaceVariant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Badge corners, as AppSettingsManager stores them and KeepAwakeService reads them. */
private val overlayPositions = listOf(
    "TOP_RIGHT" to "Top right",
    "TOP_LEFT" to "Top left",
    "BOTTOM_LEFT" to "Bottom left",
    "BOTTOM_RIGHT" to "Bottom right"
)

/**
 * Settings and live status on the left; missing permissions and the app rules on the right. A
 * card's chevron opens that app's mode choice below it.
 */
@Composable
fun MainScreen(
    repository: AppRuleRepository,
    settingsManager: AppSettingsManager,
    permissionState: PermissionState,
    onGrantOverlay: () -> Unit,
    onGrantUsage: () -> Unit,
    onGrantAccessibility: () -> Unit,
    onGrantNotifications: () -> Unit,
    onRefreshPermissions: () -> Unit
) {
    // Collected on the main thread: the flow emits from Room's IO threads, and screen state is
    // written where the screen is measured, whatever dispatcher the composition runs effects on.
    val appRules by remember { repository.getAppRulesFlow() }
        .collectAsState(initial = emptyList(), context = Dispatchers.Main)
    // Tied to this composition, so a write still running when the screen leaves is cancelled with
    // it.
    val scope = rememberCoroutineScope()
    // At most one package is open at a time, and null means every card is closed. This is plain
    // remembered state, so it resets when the activity is recreated.
    var detailPackage by remember { mutableStateOf<String?>(null) }

    Row(
        modifier = Modifier
            .fillMaxSize()
            .background(tvBackground)
            .padding(24.dp),
        horizontalArrangement = Arrangement.spacedBy(24.dp)
    ) {
        // Weights 1 and 1.5 split the remaining width 40/60. Example: on a 960 dp-wide window, 960
        // − 48 padding − 24 gap leaves 888 dp, giving 355.2 dp for settings and 532.8 dp for the
        // list.
        SettingsPanel(settingsManager, Modifier.weight(1f))

        LazyColumn(
            modifier = Modifier.weight(1.5f).fillMaxHeight(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            contentPadding = PaddingValues(4.dp)
        ) {
            // The banner is the first list item, so it scrolls with the cards. It always receives
            // the current state; what it shows is left to the banner itself.
            item {
                PermissionWarningBanner(
                    permissionState = permissionState,
                    onGrantOverlay = onGrantOverlay,
                    onGrantUsage = onGrantUsage,
                    onGrantAccessibility = onGrantAccessibility,
                    onGrantNotifications = onGrantNotifications,
                    onRefreshPermissions = onRefreshPermissions
                )
            }
            // Keyed by package name, so an item keeps its focus and state when the list changes.
            // LazyColumn throws on a repeated key, so each package may appear only once.
            items(appRules, key = { it.appItem.packageName }) { info ->
                val app = info.appItem
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The chevron toggles the single open slot. Pressed on the open card it closes
                    // the slot; pressed on another card it moves the slot there.
                    AppRuleCard(
                        appInfo = info,
                        onToggleRule = {
                            scope.launch {
                                // Name and system flag go along with the package, so the
                                // repository can store a rule for an app that has no row yet; the
                                // tests toggle apps both with and without a row.
                                repository.toggleAppRule(app.packageName, app.appName, app.isSystemApp, !info.isEnabled)
                            }
                        },
                        onOpenDetail = {
                            detailPackage = if (detailPackage == app.packageName) null else app.packageName
                        }
                    )
                    // Placed in the item's Column under the card, so the choice scrolls and is
                    // keyed together with its app.
                    if (detailPackage == app.packageName) {
                        // Closing the detail before the write hides the choices at once; the card
                        // shows the new mode when the flow re-emits.
                        ModeChoice(info) { mode ->
                            detailPackage = null
                            scope.launch {
                                // Like the toggle, this passes name and system flag, so a first
                                // pick on an app without a row still creates one.
                                repository.setAppRuleMode(app.packageName, app.appName, app.isSystemApp, mode)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Each StateFlow is collected on its own, so a change to one setting recomposes only what reads
 * it. The status line follows the current app name and the awake-lock flag, whoever writes them.
 */
@Composable
private fun SettingsPanel(settingsManager: AppSettingsManager, modifier: Modifier) {
    val masterEnabled by settingsManager.globalMasterEnabled.collectAsState()
    val autoStart by settingsManager.autoStartOnBoot.collectAsState()
    val showBadge by settingsManager.showOverlayBadge.collectAsState()
    val compact by settingsManager.isCompactWidget.collectAsState()
    val position by settingsManager.overlayPosition.collectAsState()
    val preventScreensaver by settingsManager.preventScreensaverGlobally.collectAsState()
    val manual by settingsManager.manualKeepAwakeActive.collectAsState()
    val activeAppName by settingsManager.currentActiveAppName.collectAsState()
    val awakeLocked by settingsManager.isAwakeLockedNow.collectAsState()

    // Scrollable so the lower rows stay reachable by D-pad when the column is taller than the
    // pane.
    Column(
        modifier = modifier.fillMaxHeight().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text("StayAwake TV", style = MaterialTheme.typography.headlineSmall, color = textPrimary, fontWeight = FontWeight.Bold)
        Text(
            text = when {
                activeAppName.isEmpty() -> "No app in front detected yet"
                awakeLocked -> "$activeAppName: screen kept awake"
                else -> "$activeAppName: screen may sleep"
            },
            color = if (awakeLocked) emeraldActive else textSecondary,
            style = MaterialTheme.typography.bodyMedium
        )
        // A Spacer sized only by padding is 8 dp tall, 4 dp above and 4 below, on top of the
        // column's own 8 dp spacing.
        Spacer(modifier = Modifier.padding(vertical = 4.dp))
        // Setters are passed as function references. SettingSwitch calls them with the new value,
        // and the collected StateFlow then redraws the switch.
        SettingSwitch("Master switch", masterEnabled, settingsManager::setGlobalMasterEnabled)
        SettingSwitch("Manual keep-awake (any app)", manual, settingsManager::setManualKeepAwakeActive)
        SettingSwitch("Prevent screensaver globally", preventScreensaver, settingsManager::setPreventScreensaverGlobally)
        SettingSwitch("Auto-start on boot", autoStart, settingsManager::setAutoStartOnBoot)
        SettingSwitch("Show overlay badge", showBadge, settingsManager::setShowOverlayBadge)
        SettingSwitch("Compact badge", compact, settingsManager::setCompactWidget)
        Text("Badge position", color = textSecondary, fontSize = 12.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The stored key is compared by exact string, so a stored value outside these four
            // highlights no card.
            overlayPositions.forEach { (value, label) ->
                TvFocusableCard(
                    onClick = { settingsManager.setOverlayPosition(value) },
                    modifier = Modifier.weight(1f),
                    containerColor = if (position == value) cyanPrimary else tvSurface
                ) {
                    Text(label, fontSize = 12.sp, color = if (position == value) Color.Black else textPrimary)
                }
            }
        }
    }
}

/**
 * Both the card and the switch can toggle. The card flips checked for a D-pad OK press, and the
 * switch passes the value it proposes. Checked is not held here, so the switch only changes once
 * the caller's state comes back.
 */
@Composable
private fun SettingSwitch(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    TvFocusableCard(
        onClick = { onCheckedChange(!checked) },
        modifier = Modifier.fillMaxWidth(),
        containerColor = tvSurface
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(label, color = textPrimary, modifier = Modifier.weight(1f))
            Switch(
                checked = checked,
                onCheckedChange = onCheckedChange,
                colors = SwitchDefaults.colors(
                    checkedTrackColor = emeraldActive,
                    uncheckedThumbColor = textSecondary,
                    uncheckedTrackColor = tvSurfaceVariant
                )
            )
        }
    }
}

/** The five modes for one app; picking one stores it and enables the rule. */
@Composable
private fun ModeChoice(info: AppRuleInfo, onPick: (KeepAwakeMode) -> Unit) {
    // Indented 32 dp so the choice reads as belonging to the card above it.
    Column(
        modifier = Modifier.padding(start = 32.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // values() gives declaration order, so a mode added to KeepAwakeMode gets a row here
        // automatically.
        KeepAwakeMode.values().forEach { mode ->
            val current = info.isEnabled && info.mode == mode
            TvFocusableCard(
                onClick = { onPick(mode) },
                modifier = Modifier.fillMaxWidth(),
                containerColor = if (current) emeraldActive.copy(alpha = 0.25f) else tvSurfaceVariant
            ) {
                Column {
                    Text(mode.displayName, color = textPrimary, fontWeight = FontWeight.SemiBold)
                    Text(mode.description, color = textSecondary, fontSize = 12.sp)
                }
            }
        }
    }
}
