/*
 * Holds one installed app's identity and flags. isTvLauncherApp defaults to false.
 */
package com.example.data.repository

data class InstalledAppItem(
    val packageName: String,
    val appName: String,
    val isSystemApp: Boolean,
    val category: String,
    val isTvLauncherApp: Boolean = false
)
