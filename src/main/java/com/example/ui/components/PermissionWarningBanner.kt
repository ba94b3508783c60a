/*
 * Draws a warning card asking the user to grant the system permissions a TV overlay needs, and
 * draws nothing once the given PermissionState reports itself fully configured. The card only
 * reads that state: every grant button and the Refresh button simply invoke lambdas supplied by
 * the caller, so opening settings screens and rechecking permissions happen elsewhere. A grant
 * button appears for each individual check that fails. Nothing here stores or updates the state,
 * so the banner changes or disappears only when the caller passes in a new PermissionState.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.PermissionState
import com.example.ui.theme.amberWarning
import com.example.ui.theme.cyanPrimary
import com.example.ui.theme.textPrimary
import com.example.ui.theme.textSecondary
import com.example.ui.theme.tvSurface

@Composable
fun PermissionWarningBanner(
    permissionState: PermissionState,
    onGrantOverlay: () -> Unit,
    onGrantUsage: () -> Unit,
    onGrantAccessibility: () -> Unit,
    onGrantNotifications: () -> Unit,
    onRefreshPermissions: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Returning early from a composable emits no UI at all, so the caller's modifier is unused and
    // its layout slot stays empty once everything is configured.
    if (permissionState.isFullyConfigured()) {
        return
    }

    // The 0.15 alpha gives the card only a faint warning tint, so the full-strength amber icon
    // inside it still stands out.
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(
            containerColor = amberWarning.copy(alpha = 0.15f)
        )
    ) {
        Column(
            modifier = Modifier.padding(20.dp)
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Icon(
                    imageVector = Icons.Default.Warning,
                    contentDescription = "Warning",
                    tint = amberWarning,
                    modifier = Modifier.size(28.dp)
                )
                Spacer(modifier = Modifier.width(12.dp))
                Column {
                    Text(
                        text = "System Permissions Required for TV Overlay",
                        color = textPrimary,
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        text = "To keep screen awake for specific apps across Google TV, enable 'Display over other apps' and 'Usage Data Access' or 'Accessibility'.",
                        color = textSecondary,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }

            Spacer(modifier = Modifier.height(16.dp))

            // Permission action row
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Each shown button takes weight(1f), so the visible buttons split the row width
                // equally: two missing permissions give each button half the width, and four give
                // each a quarter. The overlay button alone uses cyanPrimary, which marks it as the
                // highlighted action.
                if (!permissionState.hasOverlayPermission) {
                    TvFocusableCard(
                        onClick = onGrantOverlay,
                        modifier = Modifier.weight(1f),
                        containerColor = cyanPrimary
                    ) {
                        Text("Grant Overlay", fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    }
                }

                if (!permissionState.hasUsageStatsPermission) {
                    TvFocusableCard(
                        onClick = onGrantUsage,
                        modifier = Modifier.weight(1f),
                        containerColor = tvSurface
                    ) {
                        Text("Grant Usage Stats", fontSize = 12.sp, color = textPrimary)
                    }
                }

                if (!permissionState.hasNotificationPermission) {
                    TvFocusableCard(
                        onClick = onGrantNotifications,
                        modifier = Modifier.weight(1f),
                        containerColor = tvSurface
                    ) {
                        Text("Grant Notifs", fontSize = 12.sp, color = textPrimary)
                    }
                }

                // Accessibility is read through a method call, unlike the three property flags
                // above. If all four checks pass while isFullyConfigured() still returns false,
                // this row stays empty and only the header and Refresh remain visible.
                if (!permissionState.isAccessibilityEnabled()) {
                    TvFocusableCard(
                        onClick = onGrantAccessibility,
                        modifier = Modifier.weight(1f),
                        containerColor = tvSurface
                    ) {
                        Text("Accessibility App Monitor", fontSize = 12.sp, color = textPrimary)
                    }
                }
            }

            // After granting on the device, the state can be read again from here.
            Spacer(modifier = Modifier.height(12.dp))
            // This button sits outside the weighted action row, so it keeps its place even when
            // that row is empty. It only calls onRefreshPermissions, and the banner updates only
            // after the caller supplies a new PermissionState.
            TvFocusableCard(onClick = onRefreshPermissions, containerColor = tvSurface) {
                Text("Refresh", fontSize = 12.sp, color = textPrimary)
            }
        }
    }
}
