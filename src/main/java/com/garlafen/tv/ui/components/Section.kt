/*
 * Lists the app's navigation sections in a fixed order, each pairing a display label with an icon;
 * some icons come from the Material filled set and others from KIcons.
 */
package com.garlafen.tv.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Settings
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Declaration order is the ordinal order, so values() yields the sections in this sequence.
 */
enum class Section(val label: String, val icon: ImageVector) {
    Home("Home", Icons.Filled.Home),
    Watching("Watching", KIcons.watching),
    Movies("Movies", Icons.Filled.PlayArrow),
    Series("Series", Icons.Filled.List),
    Categories("Categories", KIcons.category),
    Downloads("Downloads", KIcons.downloadDone),
    Settings("Settings", Icons.Filled.Settings)
}
