/*
 * Robolectric tests for rule storage: the DAO taken from AppDatabase, checked through its suspend
 * calls and its flows, and AppRuleRepository, which joins installed packages to stored rule rows.
 * Shared singletons are reset before each test fetches the database, and every test relies on
 * starting from an empty rule table. Installed apps are faked with installApp, so the repository
 * sees only the packages each test sets up.
 */
package com.example.data

import android.app.Application
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.example.LEANBACK
import com.example.NETFLIX
import com.example.data.db.AppDatabase
import com.example.data.db.AppRuleEntity
import com.example.data.db.KeepAwakeMode
import com.example.data.repository.AppRuleRepository
import com.example.installApp
import com.example.resetSingletons
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.produceIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RuleStorageTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var database: AppDatabase

    @Before
    fun setUp() {
        resetSingletons()
        // The reset has to come first so that getDatabase hands back an instance built after it,
        // not one left over from an earlier test.
        database = AppDatabase.getDatabase(app)
    }

    @Test
    fun daoWritesAreReadBackInItsSortOrder() = runBlocking {
        val dao = database.appRuleDao()
        dao.insertOrUpdateRule(AppRuleEntity("a.maps", "Maps", keepAwakeEnabled = true))
        // A bulk insert skips packages that already have a row.
        dao.insertRules(listOf(AppRuleEntity("a.camera", "Camera"), AppRuleEntity("a.clock", "Clock", keepAwakeEnabled = true),
            AppRuleEntity("a.maps", "Maps")))
        // The expected order puts enabled rows before disabled ones and then sorts by name. Maps
        // keeps keepAwakeEnabled = true because the bulk insert skipped its second, disabled copy.
        assertEquals(listOf("Clock", "Maps", "Camera"), dao.getAllRulesFlow().first().map { it.appName })
        // The result is compared as a set, so this check ignores the order of getEnabledRulesList.
        assertEquals(setOf("a.clock", "a.maps"), dao.getEnabledRulesList().map { it.packageName }.toSet())

        // The mode is stored as the enum's name string, and mode and enabled are set by two
        // separate calls on the existing row.
        dao.setRuleMode("a.camera", KeepAwakeMode.TIMEOUT_15M.name)
        dao.setRuleEnabled("a.camera", true)
        val camera = dao.getRuleForPackage("a.camera")!!
        // Comparing the whole entity shows that the two setters changed only mode and enabled,
        // leaving every other field at its default.
        assertEquals(AppRuleEntity("a.camera", "Camera", keepAwakeEnabled = true, mode = "TIMEOUT_15M"), camera)
        dao.updateRule(camera.copy(totalPreventedMinutes = 5))
        // The flow's first emission already carries the updated value, so reading it needs no
        // wait.
        assertEquals(5L, dao.getRuleForPackageFlow("a.camera").first()?.totalPreventedMinutes)

        dao.deleteRule("a.maps")
        assertNull(dao.getRuleForPackage("a.maps"))
        // After the delete, Clock and Camera are the only enabled rows, and this call turns both
        // off, so the enabled flow emits an empty list.
        dao.setAllRulesEnabled(false)
        assertEquals(emptyList<AppRuleEntity>(), dao.getEnabledRulesFlow().first())
    }

    @Test
    fun rulesFlowEmitsAgainAfterAWrite() = runBlocking {
        val dao = database.appRuleDao()
        // produceIn starts collecting inside runBlocking's scope. Each receive takes the next
        // emission: first the table as it is now, then one emission per write.
        val emissions = dao.getAllRulesFlow().map { rules -> rules.map { it.packageName } }.produceIn(this)
        assertEquals(emptyList<String>(), emissions.receive())
        dao.insertOrUpdateRule(AppRuleEntity("a.maps", "Maps"))
        assertEquals(listOf("a.maps"), emissions.receive())
        // Without the cancel, the collector would keep running and runBlocking would never return.
        emissions.cancel()
    }

    @Test
    fun repositoryKeepsLaunchableAndUserAppsWithCategoriesInOrder() = runBlocking {
        installApp(NETFLIX, "Netflix", false, LEANBACK)
        installApp("com.acme.tvguide", "TV Guide", true, LEANBACK)
        installApp("com.retro.game", "Retro Arcade", false, Intent.CATEGORY_LAUNCHER)
        installApp("com.acme.notes", "Notes")
        installApp("com.android.settings", "Settings", true, Intent.CATEGORY_LAUNCHER)
        // Media Storage is the only package that is both flagged true and has no launcher
        // category, and it is the one package missing from the result. Notes has no category
        // either, but it is kept.
        installApp("com.android.providers.media", "Media Storage", true)

        val apps = AppRuleRepository(app, database.appRuleDao()).loadInstalledApps()
        // The expected order lists the TV launcher apps first, then the rest, each group sorted by
        // label: Netflix, TV Guide, then Notes, Retro Arcade, Settings.
        assertEquals(
            listOf(NETFLIX to "MEDIA", "com.acme.tvguide" to "MEDIA", "com.acme.notes" to "UTILITY",
                "com.retro.game" to "GAME", "com.android.settings" to "SYSTEM"),
            apps.map { it.packageName to it.category }
        )
        assertEquals(listOf(true, true, false, false, false), apps.map { it.isTvLauncherApp })
    }

    @Test
    fun repositoryJoinsStoredRulesToInstalledAppsAndWritesThem() = runBlocking {
        installApp(NETFLIX, "Netflix", false, LEANBACK)
        installApp("com.acme.notes", "Notes")
        val dao = database.appRuleDao()
        dao.insertOrUpdateRule(AppRuleEntity("gone.app", "Gone", keepAwakeEnabled = true))
        val repository = AppRuleRepository(app, dao)

        // Netflix has no row yet, so choosing a mode creates an enabled row with that mode.
        repository.setAppRuleMode(NETFLIX, "Netflix", false, KeepAwakeMode.PREVENT_SCREENSAVER)
        val rules = repository.getAppRulesFlow().first()
        assertEquals(listOf(NETFLIX, "com.acme.notes"), rules.map { it.appItem.packageName })
        assertEquals(listOf(true, false), rules.map { it.isEnabled })
        assertEquals(KeepAwakeMode.PREVENT_SCREENSAVER, rules[0].mode)

        // Toggling keeps the stored mode, and the mode argument only applies to a new row.
        repository.toggleAppRule(NETFLIX, "Netflix", false, false, KeepAwakeMode.TIMEOUT_1H)
        assertEquals(AppRuleEntity(NETFLIX, "Netflix", keepAwakeEnabled = false, mode = "PREVENT_SCREENSAVER"),
            dao.getRuleForPackage(NETFLIX))
        // Netflix was just switched off, so the only enabled row left is the stale gone.app.
        assertEquals(listOf("gone.app"), repository.getEnabledRules().map { it.packageName })

        // Choosing a mode turns a stored rule back on; a toggle that makes a new row stores its mode.
        repository.setAppRuleMode(NETFLIX, "Netflix", false, KeepAwakeMode.TIMEOUT_30M)
        repository.toggleAppRule("com.acme.notes", "Notes", false, true, KeepAwakeMode.TIMEOUT_1H)
        assertEquals(listOf(true to KeepAwakeMode.TIMEOUT_30M, true to KeepAwakeMode.TIMEOUT_1H),
            repository.getAppRulesFlow().first().map { it.isEnabled to it.mode })
    }
}
