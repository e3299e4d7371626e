/*
 * Sort choices, each carrying the label text shown for it.
 */
package com.garlafen.tv.ui.components

enum class SortMode(val label: String) {
    Recent("Recent"),
    AtoZ("A–Z"),
    Year("Year")
}
