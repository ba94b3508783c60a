/*
 * Declares the reads and writes on app_rules, keyed by package name. Flow variants re-emit when
 * the table changes, while suspend variants return one snapshot.
 */
package com.example.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface AppRuleDao {
    @Query("SELECT * FROM app_rules ORDER BY appName ASC")
    fun getAllRulesFlow(): Flow<List<AppRuleEntity>>

    @Query("SELECT * FROM app_rules WHERE keepAwakeEnabled = 1")
    suspend fun getEnabledRulesList(): List<AppRuleEntity>

    @Query("SELECT * FROM app_rules WHERE keepAwakeEnabled = 1")
    fun getEnabledRulesFlow(): Flow<List<AppRuleEntity>>

    /**
     * Returns null when the package has no stored rule.
     */
    @Query("SELECT * FROM app_rules WHERE packageName = :packageName LIMIT 1")
    suspend fun getRuleForPackage(packageName: String): AppRuleEntity?

    @Query("SELECT * FROM app_rules WHERE packageName = :packageName LIMIT 1")
    fun getRuleForPackageFlow(packageName: String): Flow<AppRuleEntity?>

    /**
     * REPLACE swaps out any row with the same packageName, so every column, counters included,
     * takes the new values.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertOrUpdateRule(rule: AppRuleEntity)

    /**
     * Matches rows by primary key, so a rule with no stored row is not inserted.
     */
    @Update
    suspend fun updateRule(rule: AppRuleEntity)

    /**
     * A packageName with no row changes nothing.
     */
    @Query("UPDATE app_rules SET keepAwakeEnabled = :enabled WHERE packageName = :packageName")
    suspend fun setRuleEnabled(packageName: String, enabled: Boolean)

    @Query("UPDATE app_rules SET mode = :mode WHERE packageName = :packageName")
    suspend fun setRuleMode(packageName: String, mode: String)

    @Query("DELETE FROM app_rules WHERE packageName = :packageName")
    suspend fun deleteRule(packageName: String)

    /**
     * Having no WHERE clause, this sets the flag on every rule at once.
     */
    @Query("UPDATE app_rules SET keepAwakeEnabled = :enabled")
    suspend fun setAllRulesEnabled(enabled: Boolean)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertRules(rules: List<AppRuleEntity>)
}
