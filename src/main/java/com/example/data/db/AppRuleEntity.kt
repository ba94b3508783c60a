/*
 * Holds one app's keep-awake rule as a row of app_rules. Mode stores a KeepAwakeMode name as text
 * and defaults to ALWAYS, and new rules start disabled.
 */
package com.example.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "app_rules")
data class AppRuleEntity(
    @PrimaryKey val packageName: String,
    val appName: String,
    val isSystemApp: Boolean = false,
    val keepAwakeEnabled: Boolean = false,
    val mode: String = KeepAwakeMode.ALWAYS.name,
    val category: String = "OTHER",
    val lastActiveTime: Long = 0L, // timestamp of last usage
    val totalPreventedMinutes: Long = 0L
)
