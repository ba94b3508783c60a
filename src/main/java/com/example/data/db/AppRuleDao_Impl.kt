/*
 * Reads and writes rows of the app_rules table for AppRuleDao by binding AppRuleEntity fields into
 * SQL parameters and rebuilding entities from result rows. Three adapters are built once in init
 * and handle whole-entity writes: a replace-on-conflict insert for one rule, an ignore-on-conflict
 * insert for a batch, and an update keyed on packageName. Suspend methods run on the shared
 * RoomDatabase through performSuspending. Flow methods use createFlow, which watches app_rules and
 * re-runs the query after that table changes. Each query prepares one statement, reads columns by
 * name and closes the statement in a finally block.
 */
package com.example.data.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * The single RoomDatabase passed in is the only connection source, and every adapter and query
 * below runs against it.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class AppRuleDao_Impl(
  __db: RoomDatabase,
) : AppRuleDao {
  /**
   * Passed to every performSuspending and createFlow call, so all reads, writes and change
   * notifications go through this one database.
   */
  private val __db: RoomDatabase

  /**
   * Used only by insertOrUpdateRule. With OR REPLACE, SQLite deletes any row that conflicts on a
   * unique or primary key and inserts the new one, so every column takes the new entity's value.
   */
  private val __insertAdapterOfAppRuleEntity: EntityInsertAdapter<AppRuleEntity>

  /**
   * Used only by insertRules. With OR IGNORE, a row that conflicts is skipped and the existing row
   * keeps all its values.
   */
  private val __insertAdapterOfAppRuleEntity_1: EntityInsertAdapter<AppRuleEntity>

  /**
   * Used only by updateRule, which matches the row by packageName.
   */
  private val __updateAdapterOfAppRuleEntity: EntityDeleteOrUpdateAdapter<AppRuleEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfAppRuleEntity = object : EntityInsertAdapter<AppRuleEntity>() {
      // The column order in this list fixes parameter indexes 1 to 8. bind must use the same
      // order, or values would land in the wrong columns.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `app_rules` (`packageName`,`appName`,`isSystemApp`,`keepAwakeEnabled`,`mode`,`category`,`lastActiveTime`,`totalPreventedMinutes`) VALUES (?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: AppRuleEntity) {
        statement.bindText(1, entity.packageName)
        statement.bindText(2, entity.appName)
        // Booleans are stored as 1 or 0. The readers below treat any nonzero value as true.
        val _tmp: Int = if (entity.isSystemApp) 1 else 0
        statement.bindLong(3, _tmp.toLong())
        val _tmp_1: Int = if (entity.keepAwakeEnabled) 1 else 0
        statement.bindLong(4, _tmp_1.toLong())
        statement.bindText(5, entity.mode)
        statement.bindText(6, entity.category)
        statement.bindLong(7, entity.lastActiveTime)
        statement.bindLong(8, entity.totalPreventedMinutes)
      }
    }
    this.__insertAdapterOfAppRuleEntity_1 = object : EntityInsertAdapter<AppRuleEntity>() {
      // Only the conflict clause differs from the first adapter. The column list and bind order
      // must stay identical to it.
      protected override fun createQuery(): String = "INSERT OR IGNORE INTO `app_rules` (`packageName`,`appName`,`isSystemApp`,`keepAwakeEnabled`,`mode`,`category`,`lastActiveTime`,`totalPreventedMinutes`) VALUES (?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: AppRuleEntity) {
        statement.bindText(1, entity.packageName)
        statement.bindText(2, entity.appName)
        val _tmp: Int = if (entity.isSystemApp) 1 else 0
        statement.bindLong(3, _tmp.toLong())
        val _tmp_1: Int = if (entity.keepAwakeEnabled) 1 else 0
        statement.bindLong(4, _tmp_1.toLong())
        statement.bindText(5, entity.mode)
        statement.bindText(6, entity.category)
        statement.bindLong(7, entity.lastActiveTime)
        statement.bindLong(8, entity.totalPreventedMinutes)
      }
    }
    this.__updateAdapterOfAppRuleEntity = object : EntityDeleteOrUpdateAdapter<AppRuleEntity>() {
      // The first eight parameters are the SET values, and the ninth is the WHERE key. OR ABORT
      // cancels this statement if a constraint is broken.
      protected override fun createQuery(): String = "UPDATE OR ABORT `app_rules` SET `packageName` = ?,`appName` = ?,`isSystemApp` = ?,`keepAwakeEnabled` = ?,`mode` = ?,`category` = ?,`lastActiveTime` = ?,`totalPreventedMinutes` = ? WHERE `packageName` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: AppRuleEntity) {
        statement.bindText(1, entity.packageName)
        statement.bindText(2, entity.appName)
        val _tmp: Int = if (entity.isSystemApp) 1 else 0
        statement.bindLong(3, _tmp.toLong())
        val _tmp_1: Int = if (entity.keepAwakeEnabled) 1 else 0
        statement.bindLong(4, _tmp_1.toLong())
        statement.bindText(5, entity.mode)
        statement.bindText(6, entity.category)
        statement.bindLong(7, entity.lastActiveTime)
        statement.bindLong(8, entity.totalPreventedMinutes)
        // The ninth parameter binds packageName a second time, as the WHERE key. Because both
        // values come from the same entity, an update never renames a row's packageName. An entity
        // with no matching row changes nothing and raises no error.
        statement.bindText(9, entity.packageName)
      }
    }
  }

  /**
   * Runs as a write inside a transaction. For example, if the existing "com.a" row has
   * totalPreventedMinutes 40 and rule has 0, the row is replaced whole and ends with 0. Existing
   * values are not merged in.
   */
  public override suspend fun insertOrUpdateRule(rule: AppRuleEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfAppRuleEntity.insert(_connection, rule)
  }

  /**
   * The whole list is written inside one transaction. If the list holds two entries with the same
   * conflicting key, the first insert wins and the later ones are ignored. Rows already in the
   * table are left unchanged.
   */
  public override suspend fun insertRules(rules: List<AppRuleEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfAppRuleEntity_1.insert(_connection, rules)
  }

  /**
   * Overwrites every column of the row whose packageName equals rule.packageName. A missing row is
   * a silent no-op.
   */
  public override suspend fun updateRule(rule: AppRuleEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfAppRuleEntity.handle(_connection, rule)
  }

  public override fun getAllRulesFlow(): Flow<List<AppRuleEntity>> {
    // DESC on keepAwakeEnabled puts enabled rows (1) before disabled ones (0), then sorts by
    // appName within each group. For example, B enabled, A disabled and C enabled come out as B,
    // C, A.
    val _sql: String = "SELECT * FROM app_rules ORDER BY keepAwakeEnabled DESC, appName ASC"
    // The false argument means the query runs without a transaction. Because "app_rules" is
    // observed, any write made by the methods here re-runs the query and emits a fresh list.
    return createFlow(__db, false, arrayOf("app_rules")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indexes are looked up by name because the SELECT * column order follows the table
        // definition. If any expected column is missing, this throws before a row is read.
        val _columnIndexOfPackageName: Int = getColumnIndexOrThrow(_stmt, "packageName")
        val _columnIndexOfAppName: Int = getColumnIndexOrThrow(_stmt, "appName")
        val _columnIndexOfIsSystemApp: Int = getColumnIndexOrThrow(_stmt, "isSystemApp")
        val _columnIndexOfKeepAwakeEnabled: Int = getColumnIndexOrThrow(_stmt, "keepAwakeEnabled")
        val _columnIndexOfMode: Int = getColumnIndexOrThrow(_stmt, "mode")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfLastActiveTime: Int = getColumnIndexOrThrow(_stmt, "lastActiveTime")
        val _columnIndexOfTotalPreventedMinutes: Int = getColumnIndexOrThrow(_stmt,
            "totalPreventedMinutes")
        // An empty table yields an empty list, not null.
        val _result: MutableList<AppRuleEntity> = mutableListOf()
        // Each step() moves to the next row and returns false after the last one, which ends the
        // loop.
        while (_stmt.step()) {
          val _item: AppRuleEntity
          val _tmpPackageName: String
          _tmpPackageName = _stmt.getText(_columnIndexOfPackageName)
          val _tmpAppName: String
          _tmpAppName = _stmt.getText(_columnIndexOfAppName)
          val _tmpIsSystemApp: Boolean
          val _tmp: Int
          // The stored integer is narrowed to Int, and any nonzero value becomes true.
          _tmp = _stmt.getLong(_columnIndexOfIsSystemApp).toInt()
          _tmpIsSystemApp = _tmp != 0
          val _tmpKeepAwakeEnabled: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfKeepAwakeEnabled).toInt()
          _tmpKeepAwakeEnabled = _tmp_1 != 0
          val _tmpMode: String
          _tmpMode = _stmt.getText(_columnIndexOfMode)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpLastActiveTime: Long
          _tmpLastActiveTime = _stmt.getLong(_columnIndexOfLastActiveTime)
          val _tmpTotalPreventedMinutes: Long
          _tmpTotalPreventedMinutes = _stmt.getLong(_columnIndexOfTotalPreventedMinutes)
          _item =
              AppRuleEntity(_tmpPackageName,_tmpAppName,_tmpIsSystemApp,_tmpKeepAwakeEnabled,_tmpMode,_tmpCategory,_tmpLastActiveTime,_tmpTotalPreventedMinutes)
          _result.add(_item)
        }
        _result
      } finally {
        // The statement is closed even if a column lookup or read throws, so it is never left
        // open.
        _stmt.close()
      }
    }
  }

  public override fun getEnabledRulesFlow(): Flow<List<AppRuleEntity>> {
    // There is no ORDER BY here, so row order is whatever SQLite returns. The writers in this
    // class only store 0 or 1, so "= 1" matches exactly the rows read back as enabled.
    val _sql: String = "SELECT * FROM app_rules WHERE keepAwakeEnabled = 1"
    // This flow re-runs after any change to app_rules, including changes to rows that are
    // disabled.
    return createFlow(__db, false, arrayOf("app_rules")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfPackageName: Int = getColumnIndexOrThrow(_stmt, "packageName")
        val _columnIndexOfAppName: Int = getColumnIndexOrThrow(_stmt, "appName")
        val _columnIndexOfIsSystemApp: Int = getColumnIndexOrThrow(_stmt, "isSystemApp")
        val _columnIndexOfKeepAwakeEnabled: Int = getColumnIndexOrThrow(_stmt, "keepAwakeEnabled")
        val _columnIndexOfMode: Int = getColumnIndexOrThrow(_stmt, "mode")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfLastActiveTime: Int = getColumnIndexOrThrow(_stmt, "lastActiveTime")
        val _columnIndexOfTotalPreventedMinutes: Int = getColumnIndexOrThrow(_stmt,
            "totalPreventedMinutes")
        val _result: MutableList<AppRuleEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: AppRuleEntity
          val _tmpPackageName: String
          _tmpPackageName = _stmt.getText(_columnIndexOfPackageName)
          val _tmpAppName: String
          _tmpAppName = _stmt.getText(_columnIndexOfAppName)
          val _tmpIsSystemApp: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsSystemApp).toInt()
          _tmpIsSystemApp = _tmp != 0
          val _tmpKeepAwakeEnabled: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfKeepAwakeEnabled).toInt()
          _tmpKeepAwakeEnabled = _tmp_1 != 0
          val _tmpMode: String
          _tmpMode = _stmt.getText(_columnIndexOfMode)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpLastActiveTime: Long
          _tmpLastActiveTime = _stmt.getLong(_columnIndexOfLastActiveTime)
          val _tmpTotalPreventedMinutes: Long
          _tmpTotalPreventedMinutes = _stmt.getLong(_columnIndexOfTotalPreventedMinutes)
          _item =
              AppRuleEntity(_tmpPackageName,_tmpAppName,_tmpIsSystemApp,_tmpKeepAwakeEnabled,_tmpMode,_tmpCategory,_tmpLastActiveTime,_tmpTotalPreventedMinutes)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * This is a one-shot counterpart of getEnabledRulesFlow. The arguments (true, false) run the
   * query read-only and outside a transaction, and it returns the current enabled rows once.
   */
  public override suspend fun getEnabledRulesList(): List<AppRuleEntity> {
    val _sql: String = "SELECT * FROM app_rules WHERE keepAwakeEnabled = 1"
    // The mapping below must stay in step with the other readers, since each one rebuilds
    // AppRuleEntity in the same constructor order.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfPackageName: Int = getColumnIndexOrThrow(_stmt, "packageName")
        val _columnIndexOfAppName: Int = getColumnIndexOrThrow(_stmt, "appName")
        val _columnIndexOfIsSystemApp: Int = getColumnIndexOrThrow(_stmt, "isSystemApp")
        val _columnIndexOfKeepAwakeEnabled: Int = getColumnIndexOrThrow(_stmt, "keepAwakeEnabled")
        val _columnIndexOfMode: Int = getColumnIndexOrThrow(_stmt, "mode")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfLastActiveTime: Int = getColumnIndexOrThrow(_stmt, "lastActiveTime")
        val _columnIndexOfTotalPreventedMinutes: Int = getColumnIndexOrThrow(_stmt,
            "totalPreventedMinutes")
        val _result: MutableList<AppRuleEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: AppRuleEntity
          val _tmpPackageName: String
          _tmpPackageName = _stmt.getText(_columnIndexOfPackageName)
          val _tmpAppName: String
          _tmpAppName = _stmt.getText(_columnIndexOfAppName)
          val _tmpIsSystemApp: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsSystemApp).toInt()
          _tmpIsSystemApp = _tmp != 0
          val _tmpKeepAwakeEnabled: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfKeepAwakeEnabled).toInt()
          _tmpKeepAwakeEnabled = _tmp_1 != 0
          val _tmpMode: String
          _tmpMode = _stmt.getText(_columnIndexOfMode)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpLastActiveTime: Long
          _tmpLastActiveTime = _stmt.getLong(_columnIndexOfLastActiveTime)
          val _tmpTotalPreventedMinutes: Long
          _tmpTotalPreventedMinutes = _stmt.getLong(_columnIndexOfTotalPreventedMinutes)
          _item =
              AppRuleEntity(_tmpPackageName,_tmpAppName,_tmpIsSystemApp,_tmpKeepAwakeEnabled,_tmpMode,_tmpCategory,_tmpLastActiveTime,_tmpTotalPreventedMinutes)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getRuleForPackage(packageName: String): AppRuleEntity? {
    // LIMIT 1 stops after the first match, so at most one row is read.
    val _sql: String = "SELECT * FROM app_rules WHERE packageName = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The parameter must be bound before step() runs the query.
        _stmt.bindText(_argIndex, packageName)
        val _columnIndexOfPackageName: Int = getColumnIndexOrThrow(_stmt, "packageName")
        val _columnIndexOfAppName: Int = getColumnIndexOrThrow(_stmt, "appName")
        val _columnIndexOfIsSystemApp: Int = getColumnIndexOrThrow(_stmt, "isSystemApp")
        val _columnIndexOfKeepAwakeEnabled: Int = getColumnIndexOrThrow(_stmt, "keepAwakeEnabled")
        val _columnIndexOfMode: Int = getColumnIndexOrThrow(_stmt, "mode")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfLastActiveTime: Int = getColumnIndexOrThrow(_stmt, "lastActiveTime")
        val _columnIndexOfTotalPreventedMinutes: Int = getColumnIndexOrThrow(_stmt,
            "totalPreventedMinutes")
        // A single step() is enough here: true means a row matched, and false leads to null.
        val _result: AppRuleEntity?
        if (_stmt.step()) {
          val _tmpPackageName: String
          _tmpPackageName = _stmt.getText(_columnIndexOfPackageName)
          val _tmpAppName: String
          _tmpAppName = _stmt.getText(_columnIndexOfAppName)
          val _tmpIsSystemApp: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsSystemApp).toInt()
          _tmpIsSystemApp = _tmp != 0
          val _tmpKeepAwakeEnabled: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfKeepAwakeEnabled).toInt()
          _tmpKeepAwakeEnabled = _tmp_1 != 0
          val _tmpMode: String
          _tmpMode = _stmt.getText(_columnIndexOfMode)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpLastActiveTime: Long
          _tmpLastActiveTime = _stmt.getLong(_columnIndexOfLastActiveTime)
          val _tmpTotalPreventedMinutes: Long
          _tmpTotalPreventedMinutes = _stmt.getLong(_columnIndexOfTotalPreventedMinutes)
          _result =
              AppRuleEntity(_tmpPackageName,_tmpAppName,_tmpIsSystemApp,_tmpKeepAwakeEnabled,_tmpMode,_tmpCategory,_tmpLastActiveTime,_tmpTotalPreventedMinutes)
        } else {
          // If no rule exists for the package, the caller gets null instead of an exception.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits null while no row matches and emits the entity once one is inserted. It also re-queries
   * after changes to other packages' rows, because the whole table is observed.
   */
  public override fun getRuleForPackageFlow(packageName: String): Flow<AppRuleEntity?> {
    val _sql: String = "SELECT * FROM app_rules WHERE packageName = ? LIMIT 1"
    // The package name is captured by the query block, so every re-run binds the same value.
    return createFlow(__db, false, arrayOf("app_rules")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, packageName)
        val _columnIndexOfPackageName: Int = getColumnIndexOrThrow(_stmt, "packageName")
        val _columnIndexOfAppName: Int = getColumnIndexOrThrow(_stmt, "appName")
        val _columnIndexOfIsSystemApp: Int = getColumnIndexOrThrow(_stmt, "isSystemApp")
        val _columnIndexOfKeepAwakeEnabled: Int = getColumnIndexOrThrow(_stmt, "keepAwakeEnabled")
        val _columnIndexOfMode: Int = getColumnIndexOrThrow(_stmt, "mode")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfLastActiveTime: Int = getColumnIndexOrThrow(_stmt, "lastActiveTime")
        val _columnIndexOfTotalPreventedMinutes: Int = getColumnIndexOrThrow(_stmt,
            "totalPreventedMinutes")
        val _result: AppRuleEntity?
        if (_stmt.step()) {
          val _tmpPackageName: String
          _tmpPackageName = _stmt.getText(_columnIndexOfPackageName)
          val _tmpAppName: String
          _tmpAppName = _stmt.getText(_columnIndexOfAppName)
          val _tmpIsSystemApp: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsSystemApp).toInt()
          _tmpIsSystemApp = _tmp != 0
          val _tmpKeepAwakeEnabled: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfKeepAwakeEnabled).toInt()
          _tmpKeepAwakeEnabled = _tmp_1 != 0
          val _tmpMode: String
          _tmpMode = _stmt.getText(_columnIndexOfMode)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpLastActiveTime: Long
          _tmpLastActiveTime = _stmt.getLong(_columnIndexOfLastActiveTime)
          val _tmpTotalPreventedMinutes: Long
          _tmpTotalPreventedMinutes = _stmt.getLong(_columnIndexOfTotalPreventedMinutes)
          _result =
              AppRuleEntity(_tmpPackageName,_tmpAppName,_tmpIsSystemApp,_tmpKeepAwakeEnabled,_tmpMode,_tmpCategory,_tmpLastActiveTime,_tmpTotalPreventedMinutes)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Changes only keepAwakeEnabled, using the same 1 or 0 encoding as the adapters. An unknown
   * package matches no row and raises no error.
   */
  public override suspend fun setRuleEnabled(packageName: String, enabled: Boolean): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE app_rules SET keepAwakeEnabled = ? WHERE packageName = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      val _tmp: Int = if (enabled) 1 else 0
      _stmt.bindLong(_argIndex, _tmp.toLong())
      _argIndex = 2
      _stmt.bindText(_argIndex, packageName)
      // step() runs the UPDATE, and its return value is not used. The write inside this
      // transaction triggers the flows above.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * The mode string is stored exactly as given. Nothing here checks it against a fixed set of
   * values.
   */
  public override suspend fun setRuleMode(packageName: String, mode: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE app_rules SET mode = ? WHERE packageName = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, mode)
      _argIndex = 2
      _stmt.bindText(_argIndex, packageName)
      // As in setRuleEnabled, a packageName with no row leaves the table unchanged.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Without a WHERE clause, this sets the flag on every row in a single statement, inside one
   * transaction.
   */
  public override suspend fun setAllRulesEnabled(enabled: Boolean): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE app_rules SET keepAwakeEnabled = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      val _tmp: Int = if (enabled) 1 else 0
      _stmt.bindLong(_argIndex, _tmp.toLong())
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Removes at most the rows whose packageName equals the argument. A missing package is a no-op.
   */
  public override suspend fun deleteRule(packageName: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM app_rules WHERE packageName = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, packageName)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * The list is empty because every field binds directly as text or integer, with booleans written
   * as 1 or 0, so no type converter is involved.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
