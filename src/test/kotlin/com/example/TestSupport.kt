/*
 * Shared helpers for the Robolectric tests. installApp fills the shadow package manager, and
 * storeRule writes rows straight through the DAO. lockHeld and notificationText read back what is
 * left in the shadowed power and notification managers. resetSingletons must run before a test
 * touches AppDatabase or AppSettingsManager, and awaitUntil pumps the main looper while it polls.
 */
package com.example

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.example.data.db.AppDatabase
import com.example.data.db.AppRuleEntity
import com.example.data.db.KeepAwakeMode
import com.example.data.preferences.AppSettingsManager
import com.example.service.KeepAwakeService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager

/**
 * Installs an app into Robolectric's package manager the way a TV has it: a label, the system
 * flag, and a launcher activity in the given categories (none for a purely technical package).
 */
fun installApp(packageName: String, label: String, system: Boolean = false, vararg categories: String) {
    val context = ApplicationProvider.getApplicationContext<Application>()
    val shadowPm = shadowOf(context.packageManager)
    val appInfo = ApplicationInfo().apply {
        this.packageName = packageName
        nonLocalizedLabel = label
        // Either FLAG_SYSTEM or no flags at all, replacing whatever the new ApplicationInfo held.
        flags = if (system) ApplicationInfo.FLAG_SYSTEM else 0
    }
    shadowPm.installPackage(PackageInfo().apply {
        this.packageName = packageName
        applicationInfo = appInfo
    })
    // With no categories only the package is installed, with no activity, so launcher queries
    // never return it.
    if (categories.isNotEmpty()) {
        val activity = ComponentName(packageName, "$packageName.MainActivity")
        // The activity name is derived from the package, and a second install of the same package
        // does not add it twice.
        shadowPm.addActivityIfNotPresent(activity)
        shadowPm.addIntentFilterForActivity(activity, IntentFilter(Intent.ACTION_MAIN).apply {
            categories.forEach { addCategory(it) }
        })
    }
}

const val LEANBACK = "android.intent.category.LEANBACK_LAUNCHER"
const val NETFLIX = "com.netflix.ninja"

/**
 * Uses the package name as the label; the enabled flag defaults to true.
 */
fun storeRule(packageName: String, mode: KeepAwakeMode, enabled: Boolean = true) = runBlocking {
    AppDatabase.getDatabase(ApplicationProvider.getApplicationContext()).appRuleDao()
        .insertOrUpdateRule(AppRuleEntity(packageName, packageName, keepAwakeEnabled = enabled, mode = mode.name))
}

/**
 * Only the most recent wake lock is checked; false when none was ever created.
 */
fun lockHeld() = ShadowPowerManager.getLatestWakeLock()?.isHeld == true

/** The status text of KeepAwakeService's notification. */
fun notificationText() = shadowOf(ApplicationProvider.getApplicationContext<Application>().getSystemService(NotificationManager::class.java))
    .getNotification(KeepAwakeService.NOTIFICATION_ID)?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()

/**
 * Robolectric gives each test a new application, but these singletons would keep the last test's
 * database and preferences.
 */
fun resetSingletons() {
    for (type in listOf(AppDatabase::class.java, AppSettingsManager::class.java)) {
        // Found by reflection on a field named INSTANCE, so both classes must keep that name for
        // their singleton.
        val field = type.getDeclaredField("INSTANCE").apply { isAccessible = true }
        (field.get(null) as? AppDatabase)?.close()
        // Only the database is closed; for the settings manager the cast gives null, and its field
        // is only cleared.
        field.set(null, null)
    }
}

/**
 * Waits for work that the app runs on IO threads, running what it posts to the main looper, until
 * [condition] has held for 100 ms, so that work still under way cannot change it after the call;
 * fails after about five seconds.
 */
fun awaitUntil(condition: () -> Boolean) {
    // Counts consecutive passes that hold. Each pass sleeps about 10 ms, so 10 in a row is the 100
    // ms hold. Example: true, true, false resets the count to 0.
    var heldFor = 0
    // 500 passes of about 10 ms each give the five-second limit.
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idle()
        heldFor = if (condition()) heldFor + 1 else 0
        // repeat is inline, so this returns from awaitUntil itself, not just from the current
        // pass.
        if (heldFor == 10) return
        Thread.sleep(10)
    }
    fail("condition not reached")
}
