/*
 * Each mode carries labels for display, and fromName turns a stored mode string back into an enum
 * constant.
 */
package com.example.data.db

/**
 * Represents the various modes of operation for keeping the screen active.
 */
enum class KeepAwakeMode(val displayName: String, val description: String) {
    ALWAYS("Always Screen On", "Screen never dims or goes to sleep while app is active"),
    PREVENT_SCREENSAVER("Prevent Screensaver", "Prevents Ambient Mode & Daydream without forcing maximum brightness"),
    TIMEOUT_15M("15 Minutes Override", "Keeps screen active for 15 minutes max per session"),
    TIMEOUT_30M("30 Minutes Override", "Keeps screen active for 30 minutes max per session"),
    TIMEOUT_1H("1 Hour Override", "Keeps screen active for 1 hour max per session");

    companion object {
        fun fromName(name: String): KeepAwakeMode {
            // A name that matches no constant exactly, including one that differs only in case,
            // falls back to ALWAYS; for example "TIMEOUT_2H" yields ALWAYS.
            return try {
                valueOf(name)
            } catch (e: Exception) {
                ALWAYS
            }
        }
    }
}
