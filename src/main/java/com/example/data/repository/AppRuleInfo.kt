/*
 * Pairs an installed app with its optional stored rule. A missing rule reads as disabled with mode
 * ALWAYS.
 */
package com.example.data.repository

import com.example.data.db.AppRuleEntity
import com.example.data.db.KeepAwakeMode

data class AppRuleInfo(
    val appItem: InstalledAppItem,
    val ruleEntity: AppRuleEntity?
) {
    val isEnabled: Boolean
        get() = ruleEntity?.keepAwakeEnabled == true
        
    val mode: KeepAwakeMode
        get() = KeepAwakeMode.fromName(ruleEntity?.mode ?: KeepAwakeMode.ALWAYS.name)
}
