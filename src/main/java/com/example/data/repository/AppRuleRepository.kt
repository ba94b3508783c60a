/*
 * Merges keep-awake rules stored through AppRuleDao with the apps installed on the device, and
 * writes rule changes back. getAppRulesFlow pairs each app from loadInstalledApps with its stored
 * rule. When an app has no stored rule, it gets a disabled ALWAYS rule. loadInstalledApps asks
 * PackageManager for apps, drops system packages that have no launcher entry, and gives each app a
 * category guessed from keywords. The two write methods read the existing row first and then
 * either update it or insert a new one. All database and package work runs on Dispatchers.IO.
 */
package com.example.data.repository

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import com.example.data.db.AppRuleDao
import com.example.data.db.AppRuleEntity
import com.example.data.db.KeepAwakeMode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

class AppRuleRepository(
    private val context: Context,
    private val appRuleDao: AppRuleDao
) {
    private val packageManager = context.packageManager

    // Flow combining Room list with current installed applications list
    fun getAppRulesFlow(): Flow<List<AppRuleInfo>> {
        // The installed-app flow emits once per collection, so each new database emission is
        // combined with that same snapshot. An app installed after collection starts appears only
        // when the flow is collected again.
        return appRuleDao.getAllRulesFlow().combine(
            flow { emit(loadInstalledApps()) }
        ) { dbRules, installedApps ->
            val dbMap = dbRules.associateBy { it.packageName }
            installedApps.map { app ->
                AppRuleInfo(
                    appItem = app,
                    ruleEntity = dbMap[app.packageName] ?: AppRuleEntity(
                        packageName = app.packageName,
                        appName = app.appName,
                        isSystemApp = app.isSystemApp,
                        keepAwakeEnabled = false,
                        mode = KeepAwakeMode.ALWAYS.name,
                        category = app.category
                    )
                )
            }
        }.flowOn(Dispatchers.IO)
    }

    /**
     * If any PackageManager call throws, the exception is printed and the apps gathered so far are
     * still sorted and returned. That list is empty when the first query fails.
     */
    suspend fun loadInstalledApps(): List<InstalledAppItem> = withContext(Dispatchers.IO) {
        val list = mutableListOf<InstalledAppItem>()
        try {
            val apps = packageManager.getInstalledApplications(PackageManager.GET_META_DATA)

            // Query activities categorized for TV Leanback Launcher
            val tvIntent = Intent(Intent.ACTION_MAIN).apply {
                addCategory("android.intent.category.LEANBACK_LAUNCHER")
            }
            val tvApps = packageManager.queryIntentActivities(tvIntent, 0)
                .map { it.activityInfo.packageName }
                .toSet()

            // Also query the standard launcher intent
            val launcherIntent = Intent(Intent.ACTION_MAIN).apply {
                addCategory(Intent.CATEGORY_LAUNCHER)
            }
            val launcherApps = packageManager.queryIntentActivities(launcherIntent, 0)
                .map { it.activityInfo.packageName }
                .toSet()

            // A system app stays in the list if it appears under either launcher category.
            val filteredInstalledPackages = tvApps.union(launcherApps)

            for (appInfo in apps) {
                // Skip this app itself and system packages that have no launcher entry
                if (appInfo.packageName == context.packageName) continue
                // The infix and binds tighter than !=, so this tests the masked FLAG_SYSTEM bit.
                if (appInfo.flags and ApplicationInfo.FLAG_SYSTEM != 0 && appInfo.packageName !in filteredInstalledPackages) {
                    continue // skip purely technical system packages
                }

                // If the label cannot be read, the package name stands in as the display name.
                val label = try {
                    packageManager.getApplicationLabel(appInfo).toString()
                } catch (e: Exception) {
                    appInfo.packageName
                }

                val category = detectCategory(appInfo.packageName, label, appInfo.flags and ApplicationInfo.FLAG_SYSTEM != 0, appInfo.packageName in tvApps)

                list.add(
                    InstalledAppItem(
                        packageName = appInfo.packageName,
                        appName = label,
                        isSystemApp = appInfo.flags and ApplicationInfo.FLAG_SYSTEM != 0,
                        category = category,
                        isTvLauncherApp = appInfo.packageName in tvApps
                    )
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Apps with a TV launcher entry come first because true sorts before false when
        // descending. Non-system apps come before system apps, and then names sort
        // case-insensitively. For example, a leanback system app sorts ahead of a user app that
        // has only a standard launcher entry.
        list.sortedWith(
            compareByDescending<InstalledAppItem> { it.isTvLauncherApp }
                .thenBy { it.isSystemApp }
                .thenBy { it.appName.lowercase() }
        )
    }

    private fun detectCategory(pkg: String, label: String, isSystem: Boolean, isTv: Boolean): String {
        val lowerPkg = pkg.lowercase()
        val lowerLabel = label.lowercase()

        // The checks run in order and the first match wins. A package com.retro.player is tested
        // against MEDIA before GAME, so its label RetroPlayer matches player and the app becomes
        // MEDIA. The substring tv matches any label containing those letters.
        return when {
            lowerPkg.contains("netflix") || lowerPkg.contains("youtube") || lowerPkg.contains("hulu") ||
            lowerPkg.contains("disney") || lowerPkg.contains("plex") || lowerPkg.contains("kodi") ||
            lowerPkg.contains("primevideo") || lowerPkg.contains("vlc") || lowerPkg.contains("twitch") ||
            lowerPkg.contains("smarttube") ||
            lowerPkg.contains("stremio") || lowerPkg.contains("spotify") ||
            lowerLabel.contains("video") || lowerLabel.contains("tv") || lowerLabel.contains("stream") ||
            lowerLabel.contains("movie") || lowerLabel.contains("player") -> "MEDIA"

            lowerPkg.contains("game") || lowerPkg.contains("emulator") || lowerPkg.contains("retro") ||
            lowerPkg.contains("playstation") || lowerPkg.contains("geforce") || lowerPkg.contains("steam") ||
            lowerLabel.contains("game") -> "GAME"

            // A non-system package whose name contains android, such as com.android.foo, is also
            // labelled SYSTEM.
            isSystem || lowerPkg.contains("android") || lowerPkg.contains("systemui") || lowerPkg.contains("settings") -> "SYSTEM"
            else -> "UTILITY"
        }
    }

    suspend fun toggleAppRule(packageName: String, appName: String, isSystem: Boolean, enabled: Boolean, mode: KeepAwakeMode = KeepAwakeMode.ALWAYS): Unit = withContext(Dispatchers.IO) {
        // Fetch existing DB entity to coordinate fields
        val existing = appRuleDao.getRuleForPackage(packageName)
        // For an existing rule only keepAwakeEnabled changes. The stored mode is kept and the mode
        // argument is not used.
        if (existing != null) {
            appRuleDao.setRuleEnabled(packageName, enabled)
        } else {
            // category is omitted here, so the constructor's default value for it is used.
            appRuleDao.insertOrUpdateRule(
                AppRuleEntity(
                    packageName = packageName,
                    appName = appName,
                    isSystemApp = isSystem,
                    keepAwakeEnabled = enabled,
                    mode = mode.name
                )
            )
        }
    }

    /**
     * Choosing a mode always enables the rule. For an existing row, copy keeps its stored appName,
     * isSystemApp and category, and the arguments apply only when a new row is inserted.
     */
    suspend fun setAppRuleMode(packageName: String, appName: String, isSystem: Boolean, mode: KeepAwakeMode): Unit = withContext(Dispatchers.IO) {
        val existing = appRuleDao.getRuleForPackage(packageName)
        if (existing != null) {
            appRuleDao.insertOrUpdateRule(
                existing.copy(keepAwakeEnabled = true, mode = mode.name)
            )
        } else {
            appRuleDao.insertOrUpdateRule(
                AppRuleEntity(
                    packageName = packageName,
                    appName = appName,
                    isSystemApp = isSystem,
                    keepAwakeEnabled = true,
                    mode = mode.name
                )
            )
        }
    }

    /**
     * This returns a one-time list rather than a Flow, so callers do not see later changes.
     */
    suspend fun getEnabledRules(): List<AppRuleEntity> = withContext(Dispatchers.IO) {
        appRuleDao.getEnabledRulesList()
    }
}
