/*
 * Wraps a Material3 Card with focus feedback for remote control. The card and this composable
 * share one remembered interaction source: the card reports focus into it, and
 * collectIsFocusedAsState turns that into state that drives the scale and the border.
 */
package com.example.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.ui.theme.cyanGlow

/**
 * A clickable card for D-pad navigation: while it holds focus it grows slightly and gets a cyan
 * border, so the user can see which card OK will press.
 */
@Composable
fun TvFocusableCard(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    containerColor: Color,
    content: @Composable () -> Unit
) {
    // Remembered so the same source survives recomposition; a new one each time would lose the
    // focus interaction.
    val interactionSource = remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()

    Card(
        onClick = onClick,
        modifier = modifier.scale(if (isFocused) 1.03f else 1f),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = containerColor),
        border = if (isFocused) BorderStroke(2.dp, cyanGlow) else null,
        interactionSource = interactionSource
    ) {
        Box(modifier = Modifier.padding(12.dp)) {
            content()
        }
    }
}
