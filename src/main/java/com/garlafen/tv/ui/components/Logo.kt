/*
 * Draws a bar-and-play-triangle mark scaled from a 48-unit grid, and a badge that centres that
 * mark in a rounded accent square.
 */
package com.garlafen.tv.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.unit.Dp
import com.garlafen.tv.ui.theme.K

/** Vertical bar next to a play triangle, laid out on a 48-unit grid. */
@Composable
fun LogoMark(size: Dp, modifier: Modifier = Modifier, color: Color = K.textPrimary) {
    Canvas(modifier.size(size)) {
        // One grid unit taken from the shorter side so the mark always fits, e.g. 96px gives u =
        // 2.
        val u = this.size.minDimension / 48f
        // The bar spans x 10–16 and y 9–39, and a radius of 3 (half its width) rounds its ends
        // fully.
        drawRoundRect(color, Offset(10f * u, 9f * u), Size(6f * u, 30f * u), CornerRadius(3f * u, 3f * u))
        val play = Path().apply {
            moveTo(21f * u, 12.6f * u); lineTo(39.2f * u, 24f * u); lineTo(21f * u, 35.4f * u); close()
        }
        drawPath(play, color)
    }
}

@Composable
fun LogoBadge(size: Dp, modifier: Modifier = Modifier) {
    Box(
        modifier
            .size(size)
            .clip(RoundedCornerShape(size / 4.4f))
            .background(K.accent),
        contentAlignment = Alignment.Center,
    ) {
        // At 0.66 the mark leaves a 17% margin on each side, e.g. a 60dp badge holds a 39.6dp
        // mark.
        LogoMark(size * 0.66f)
    }
}
