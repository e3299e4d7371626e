/*
 * Renders a horizontally scrolling row of selectable category chips for D-pad navigation, and
 * decides whether a media item belongs to a chosen category. CategoryFilterRow draws one
 * CategoryChip per option and marks a chip selected when its id matches selectedId, ignoring case.
 * Clicks go back through onSelect, so the caller owns the selected id and must pass the new one
 * back to move the highlight. matchesCategory does not depend on the UI; it compares a category id
 * with an item's effective industry and then its genres.
 */
package com.garlafen.tv.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.garlafen.tv.data.MediaItem
import com.garlafen.tv.ui.theme.K

/**
 * Horizontal scrollable row of category chips.
 * Focused chip gets the focus border and a highlighted background.
 */
@Composable
fun CategoryFilterRow(
    options: List<CategoryOption>,
    selectedId: String,
    onSelect: (CategoryOption) -> Unit,
    modifier: Modifier = Modifier,
    firstItemFocusRequester: FocusRequester? = null,
) {
    // An empty list draws nothing, so any firstItemFocusRequester passed in is left without a chip
    // attached.
    if (options.isEmpty()) return
    val scroll = rememberScrollState()
    Row(
        modifier
            .fillMaxWidth()
            .focusGroup() // keep DPAD navigation within row
            .horizontalScroll(scroll)
            .padding(horizontal = K.gutter),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only the chip at index 0 gets the caller's focus requester, which lets the caller move
        // focus onto the start of the row.
        options.forEachIndexed { index, option ->
            CategoryChip(
                label = option.label,
                count = option.count,
                selected = option.id.equals(selectedId, ignoreCase = true),
                onClick = { onSelect(option) },
                focusRequester = if (index == 0) firstItemFocusRequester else null,
            )
        }
    }
}

@Composable
fun CategoryChip(
    label: String,
    count: Int,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    focusRequester: FocusRequester? = null,
) {
    // Each chip keeps its own focus flag, set by onFocusChanged below; every color and border
    // choice reads it.
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(6.dp)
    // Focus outranks selection. A chip that is both focused and selected gets solid accent. A
    // focused chip that is not selected gets surfaceHi. A selected chip without focus gets a 22%
    // accent tint.
    val bg = when {
        focused && selected -> K.accent
        focused -> K.surfaceHi
        selected -> K.accent.copy(alpha = 0.22f)
        else -> K.surface
    }
    val fg = when {
        focused -> K.textPrimary
        selected -> K.accent
        else -> K.textMuted
    }
    val borderColor = when {
        focused -> K.focus
        selected -> K.accent.copy(alpha = 0.6f)
        else -> Color.Transparent
    }
    // Width follows the same priority: 2dp when focused, 1dp when only selected, and no border
    // otherwise.
    val borderW = if (focused) 2.dp else if (selected) 1.dp else 0.dp

    val interaction = remember { MutableInteractionSource() }
    Row(
        modifier
            .clip(shape)
            .background(bg)
            .border(borderW, borderColor, shape)
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .onFocusChanged { focused = it.isFocused }
            .clickable(interactionSource = interaction, indication = null, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(text = label, color = fg, style = K.eyebrow)
        // A count of zero or less hides the badge instead of showing a number.
        if (count > 0) {
            val badgeBg = when {
                focused -> K.scrim.copy(alpha = 0.4f)
                selected -> K.accent.copy(alpha = 0.35f)
                else -> K.surfaceHi
            }
            Box(
                Modifier
                    .clip(RoundedCornerShape(3.dp))
                    .background(badgeBg)
                    .padding(horizontal = 6.dp, vertical = 2.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                Text(
                    text = count.toString(),
                    color = if (focused || selected) K.textPrimary else K.textFaint,
                    style = K.eyebrow,
                )
            }
        }
    }
}

/**
 * Filters an item by the selected category id, matching its industry or genres.
 */
fun matchesCategory(item: MediaItem, categoryId: String): Boolean {
    // "all", in any letter case, matches every item before any other check runs.
    if (categoryId.equals("all", ignoreCase = true)) return true
    // Only the industry checks use this trimmed, lowercased form. The genre check compares against
    // categoryId as given, ignoring case only.
    val cat = categoryId.lowercase().trim()
    val ind = item.effectiveIndustry.lowercase()
    
    // Industry matching
    if (ind == cat) return true
    // Aliases match on substrings: category "asian" matches industry "East Asian" because its
    // lowercased form contains "asian".
    if ((cat == "chinese / asian" || cat == "asian") && (ind.contains("asian") || ind.contains("chinese"))) return true
    if (cat == "anime" && (ind.contains("anime") || ind.contains("japanese"))) return true
    // Either spelling of the south-indian category matches any industry containing "south".
    if ((cat == "south-indian" || cat == "south indian") && ind.contains("south")) return true
    
    // Genre matching
    return item.genres.any { it.equals(categoryId, ignoreCase = true) }
}
