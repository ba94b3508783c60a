/*
 * Declares the palette as top-level constants, which MainActivity's color scheme and the screen's
 * composables import by name.
 */
package com.example.ui.theme

import androidx.compose.ui.graphics.Color

// Dark TV palette: light text on dark surfaces, cyan for focus and accents, emerald for an active
// rule, amber for warnings.
val tvBackground = Color(0xFF0B1118)
val tvSurface = Color(0xFF16202B)
val tvSurfaceVariant = Color(0xFF243140)
val cyanPrimary = Color(0xFF00B8D4)
val cyanGlow = Color(0xFF6FF3FF)
val emeraldActive = Color(0xFF2ECC71)
val amberWarning = Color(0xFFFFB300)
val textPrimary = Color(0xFFF2F5F8)
val textSecondary = Color(0xFFA9B6C4)
