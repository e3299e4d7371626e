/*
 * Wraps content in a Box that takes focus and clicks. It tracks focus in local state and draws a 3
 * dp rounded border in K.focus while focused. onFocused fires only when focus arrives, and the
 * same flag is handed to content so it can restyle itself.
 */
package com.garlafen.tv.ui.components

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.garlafen.tv.ui.theme.K

/** A focusable, clickable box with a focus border; [content] learns whether it is focused. */
@Composable
fun FocusBox(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    onFocused: () -> Unit = {},
    focusRequester: FocusRequester? = null,
    content: @Composable BoxScope.(focused: Boolean) -> Unit,
) {
    // Holds the last seen focus state, so onFocusChanged can tell a real change from a repeated
    // event.
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(6.dp)
    // The optional focusRequester goes first so callers can move focus here. The border uses the
    // same 6 dp shape as the clip, and a transparent zero-width border keeps the layout unchanged
    // when not focused.
    Box(
        modifier
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .onFocusChanged { if (it.isFocused && !focused) onFocused(); focused = it.isFocused }
            .clickable(onClick = onClick)
            .clip(shape)
            .border(if (focused) 3.dp else 0.dp, if (focused) K.focus else Color.Transparent, shape),
    ) { content(focused) }
}
