/*
 * Draws one app's rule as a full-width focusable card: the installed app icon or a category
 * fallback, the app name, the package name, an optional TV badge, a mode badge, an on/off switch
 * and a chevron. The only remembered value is the icon; everything else is read from appInfo on
 * each recomposition. Both the switch and the mode badge read appInfo.isEnabled, and they change
 * only when the caller passes a new AppRuleInfo after onToggleRule. Tapping the card and tapping
 * the chevron both run onOpenDetail.
 */
package com.example.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Android
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Gamepad
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.rememberAsyncImagePainter
import com.example.data.repository.AppRuleInfo
import com.example.ui.theme.cyanGlow
import com.example.ui.theme.cyanPrimary
import com.example.ui.theme.emeraldActive
import com.example.ui.theme.textPrimary
import com.example.ui.theme.textSecondary
import com.example.ui.theme.tvSurface
import com.example.ui.theme.tvSurfaceVariant

/**
 * onToggleRule takes no argument, so the caller decides the new enabled state itself. onOpenDetail
 * is wired to two separate click targets below.
 */
@Composable
fun AppRuleCard(
    appInfo: AppRuleInfo,
    onToggleRule: () -> Unit,
    onOpenDetail: () -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // Keying remember on the package name loads the icon once per package, not on every
    // recomposition. If this card is later given a different package, the key changes and the
    // lookup runs again.
    val appIcon = remember(appInfo.appItem.packageName) {
        // getApplicationIcon throws when the package is not installed. Catching every exception
        // turns any failed lookup into null, which selects the fallback icon further down.
        try {
            context.packageManager.getApplicationIcon(appInfo.appItem.packageName)
        } catch (e: Exception) {
            null
        }
    }

    // The caller's modifier is extended with fillMaxWidth rather than replaced. Its other settings
    // are kept, and the card still spans the full width.
    TvFocusableCard(
        onClick = onOpenDetail,
        modifier = modifier.fillMaxWidth(),
        containerColor = tvSurface
    ) {
        // The left group has weight 1f, so it is measured after the switch and chevron and gets
        // only the width that is left. Long names and package names are then cut off with an
        // ellipsis instead of pushing the controls out of view.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // Left Row: Icon + Info
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Icon
                Box(
                    modifier = Modifier
                        .size(52.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(tvSurfaceVariant),
                    contentAlignment = Alignment.Center
                ) {
                    // With a null icon, the category is matched by exact string comparison. For
                    // example, "GAME" shows the gamepad icon, but "game" or any unknown value
                    // falls through to the Android icon.
                    if (appIcon != null) {
                        // The Drawable from PackageManager is handed to Coil as the image model
                        // and drawn at 40dp inside the 52dp rounded box.
                        Image(
                            painter = rememberAsyncImagePainter(appIcon),
                            contentDescription = appInfo.appItem.appName,
                            modifier = Modifier.size(40.dp)
                        )
                    } else {
                        // Fallback categorized icons
                        val fallbackIcon = when (appInfo.appItem.category) {
                            "SYSTEM" -> Icons.Default.Settings
                            "GAME" -> Icons.Default.Gamepad
                            "MEDIA" -> Icons.Default.Movie
                            else -> Icons.Default.Android
                        }
                        Icon(
                            imageVector = fallbackIcon,
                            contentDescription = appInfo.appItem.appName,
                            modifier = Modifier.size(28.dp),
                            tint = cyanGlow
                        )
                    }
                }

                Spacer(modifier = Modifier.width(16.dp))

                // App info text
                Column {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The name is limited to one line. Overflow ends in an ellipsis instead of
                        // wrapping, so every card keeps the same height.
                        Text(
                            text = appInfo.appItem.appName,
                            style = MaterialTheme.typography.titleMedium,
                            color = textPrimary,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        // This 8dp spacer is always added, even when no badge follows it, so the
                        // gap after the name is there in both cases.
                        Spacer(modifier = Modifier.width(8.dp))
                        // Only apps flagged as TV launcher apps get the small "TV APP" tag. For
                        // all others, the row holds just the name.
                        if (appInfo.appItem.isTvLauncherApp) {
                            Box(
                                modifier = Modifier
                                    .clip(RoundedCornerShape(6.dp))
                                    .background(cyanPrimary.copy(alpha = 0.2f))
                                    .padding(horizontal = 6.dp, vertical = 2.dp)
                            ) {
                                Text(
                                    text = "TV APP",
                                    fontSize = 9.sp,
                                    color = cyanGlow,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        }
                    }
                    // The package name is shown under the app name. It also serves as the key for
                    // the icon lookup above.
                    Text(
                        text = appInfo.appItem.packageName,
                        style = MaterialTheme.typography.bodySmall,
                        color = textSecondary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // Padding on an empty Spacer sets its height: 2dp above plus 2dp below gives a
                    // 4dp gap before the badge row.
                    Spacer(modifier = Modifier.padding(vertical = 2.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Mode badge
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(8.dp))
                                .background(
                                    if (appInfo.isEnabled) emeraldActive.copy(alpha = 0.2f) else tvSurfaceVariant
                                )
                                .padding(horizontal = 8.dp, vertical = 3.dp)
                        ) {
                            // When the rule is disabled, the mode is not shown, even though
                            // appInfo still carries one. Enabled shows mode.displayName on an
                            // emerald tint; disabled shows "Disabled" in the secondary colour.
                            Text(
                                text = if (appInfo.isEnabled) appInfo.mode.displayName else "Disabled",
                                fontSize = 11.sp,
                                color = if (appInfo.isEnabled) emeraldActive else textSecondary,
                                fontWeight = FontWeight.SemiBold
                            )
                        }
                    }
                }
            }

            // Right Row: Toggle switch + arrow
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The Boolean passed to onCheckedChange is ignored and only onToggleRule is
                // called. checked stays bound to appInfo.isEnabled, so the switch moves only once
                // the caller supplies updated data.
                Switch(
                    checked = appInfo.isEnabled,
                    onCheckedChange = { onToggleRule() },
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = Color.White,
                        checkedTrackColor = emeraldActive,
                        uncheckedThumbColor = textSecondary,
                        uncheckedTrackColor = tvSurfaceVariant
                    )
                )
                // The chevron calls the same onOpenDetail as the card. It gives a second, separate
                // click and focus target for opening the detail view.
                IconButton(onClick = onOpenDetail) {
                    Icon(
                        Icons.Default.ChevronRight,
                        contentDescription = "Open Detail",
                        tint = textSecondary
                    )
                }
            }
        }
    }
}
