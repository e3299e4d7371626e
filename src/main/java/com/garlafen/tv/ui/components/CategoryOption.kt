package com.garlafen.tv.ui.components

/** One selectable entry of a category chip. */
data class CategoryOption(
    val id: String,
    val label: String,
    val count: Int = 0,
)
