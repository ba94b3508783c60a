/*
 * Implements AppDatabase on top of SQLite. The open delegate creates, drops and checks the
 * app_rules table. The invalidation tracker watches that table so Flow queries re-emit after
 * writes, and the DAO is built once, on first demand. When the database opens, the schema check
 * compares each expected column with the live table and reports any mismatch with both
 * descriptions. The identity string given to the delegate is the same one written into
 * room_master_table at creation, which ties a database file to this schema.
 */
package com.example.data.db

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.Lazy
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class AppDatabase_Impl : AppDatabase() {
  /**
   * Built on the first appRuleDao() call and reused after that; the DAO is handed this database to
   * run its queries.
   */
  private val _appRuleDao: Lazy<AppRuleDao> = lazy {
    AppRuleDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Version 1 matches the @Database annotation; the first string equals the value
    // createAllTables stores in room_master_table.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1, "9c2325090c414e749b04969ddbe3cf41", "a14865703ce7387af8f5c14566ba1db8") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // Booleans and Longs are stored as INTEGER and Strings as TEXT, and every column is NOT
        // NULL; packageName is the only primary key, so each package has at most one row.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `app_rules` (`packageName` TEXT NOT NULL, `appName` TEXT NOT NULL, `isSystemApp` INTEGER NOT NULL, `keepAwakeEnabled` INTEGER NOT NULL, `mode` TEXT NOT NULL, `category` TEXT NOT NULL, `lastActiveTime` INTEGER NOT NULL, `totalPreventedMinutes` INTEGER NOT NULL, PRIMARY KEY(`packageName`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE keeps a single identity row even if table creation runs again.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '9c2325090c414e749b04969ddbe3cf41')")
      }

      // Only app_rules is dropped here; room_master_table is left in place.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `app_rules`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Starting the tracker on open lets observers of app_rules hear about later changes.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // Clears any full-text-search sync triggers before a migration runs.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsAppRules: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The arguments are name, type, NOT NULL flag and primary-key position; 1 marks
        // packageName as the first and only key column, 0 means the column is not part of the key,
        // and no default value is expected.
        _columnsAppRules["packageName"] = TableInfo.Column("packageName", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY)
        _columnsAppRules["appName"] = TableInfo.Column("appName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
        _columnsAppRules["isSystemApp"] = TableInfo.Column("isSystemApp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
        _columnsAppRules["keepAwakeEnabled"] = TableInfo.Column("keepAwakeEnabled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
        _columnsAppRules["mode"] = TableInfo.Column("mode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
        _columnsAppRules["category"] = TableInfo.Column("category", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
        _columnsAppRules["lastActiveTime"] = TableInfo.Column("lastActiveTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
        _columnsAppRules["totalPreventedMinutes"] = TableInfo.Column("totalPreventedMinutes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
        val _foreignKeysAppRules: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAppRules: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoAppRules: TableInfo = TableInfo("app_rules", _columnsAppRules, _foreignKeysAppRules, _indicesAppRules)
        // Reads the live table layout; any difference in columns, foreign keys or indices from the
        // expected info fails validation.
        val _existingAppRules: TableInfo = read(connection, "app_rules")
        if (!_infoAppRules.equals(_existingAppRules)) {
          // The message lists the expected info and then the found info, so a schema mismatch can
          // be diagnosed.
          return RoomOpenDelegate.ValidationResult(false, """
              |app_rules(com.example.data.db.AppRuleEntity).
              | Expected:
              |""".trimMargin() + _infoAppRules + """
              |
              | Found:
              |""".trimMargin() + _existingAppRules)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // There are no shadow or view tables, so app_rules is the only table tracked.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "app_rules")
  }

  public override fun clearAllTables() {
    // Empties app_rules, the only table listed, while the table itself stays.
    super.performClear(false, "app_rules")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // The converters the DAO needs come from its implementation, keyed by the DAO interface.
    _typeConvertersMap[AppRuleDao::class] = AppRuleDao_Impl.getRequiredConverters()
    return _typeConvertersMap
  }

  /**
   * No auto-migrations are declared, so this set and the list below stay empty, and version
   * changes fall back to the destructive path set in AppDatabase.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Returns the same lazily built DAO on every call.
   */
  public override fun appRuleDao(): AppRuleDao = _appRuleDao.value
}
