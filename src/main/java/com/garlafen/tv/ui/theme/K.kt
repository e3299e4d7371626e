/*
 * Keeps the app's look in one object: a dark palette, four text styles and fixed dp sizes for
 * margins, poster cards and grid spacing.
 */
package com.garlafen.tv.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The app's colours, text styles and sizes. */
object K {
    val bg = Color(0xFF0E1116) // R.color.kplay_bg
    val accent = Color(0xFFE5484D) // R.color.kplay_accent
    val textPrimary = Color(0xFFF5F7FA)
    val textMuted = Color(0xFFB4BCC8)
    val textFaint = Color(0xFF7D8694)
    val surface = Color(0xFF1B2029)
    val surfaceHi = Color(0xFF2A313D)
    val scrim = Color(0xFF000000)
    val focus = Color(0xFFFFFFFF)

    val section = TextStyle(fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
    val cardTitle = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Medium)
    val eyebrow = TextStyle(fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
    val body = TextStyle(fontSize = 15.sp)

    /**
     * Horizontal padding, used for example around the Settings column.
     */
    val gutter = 48.dp
    /**
     * Both poster sizes keep a 2:3 width-to-height ratio: 150×225 here and 140×210 for the grid.
     */
    val posterW = 150.dp
    val posterH = 225.dp
    val gridPosterW = 140.dp
    val gridPosterH = 210.dp
    /**
     * Space between grid cells.
     */
    val gridGap = 18.dp
}
