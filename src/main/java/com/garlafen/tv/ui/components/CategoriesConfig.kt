/*
 * Holds two constant lists of industry and genre labels for the category filter chips.
 */
package com.garlafen.tv.ui.components

/** Fixed option lists for the category filter chips. */
object CategoriesConfig {
    val ALL_INDUSTRIES = listOf(
        "Hollywood", "Bollywood", "South Indian",
        "Bangla", "Korean", "Anime", "Chinese / Asian", "International",
    )

    /**
     * Trailing commas let a label be appended without editing the previous line.
     */
    val POPULAR_GENRES = listOf(
        "Action", "Adventure", "Animation", "Comedy", "Crime", "Drama",
        "Family", "Fantasy", "Horror", "Mystery", "Romance", "Sci-Fi",
        "Thriller", "War",
    )
}
