/*
 * Shows one line of text that shrinks its font by 5% on each layout pass while the line overflows
 * its width, stopping once it fits or falls to about 12sp. Drawing is held back until that loop
 * ends, and text left at about 12.5sp or smaller scrolls as a marquee.
 */
package com.selsavel.solienlac.ui.components

import androidx.compose.foundation.basicMarquee
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow

@Composable
fun AutoSizeText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontWeight: FontWeight? = null,
    textAlign: TextAlign? = null,
    style: TextStyle = LocalTextStyle.current
) {
    // Keyed on text, so new text starts again from the given style.
    var resizedTextStyle by remember(text) { mutableStateOf(style) }
    // The text stays hidden until shrinking has settled.
    var shouldDraw by remember(text) { mutableStateOf(false) }

    // For example, overflowing 16sp goes 15.2, 14.44, 13.72, 13.03, 12.38, 11.76, then stops and
    // scrolls.
    val isOverflow = shouldDraw && resizedTextStyle.fontSize.value <= 12.5f

    Text(
        text = text,
        modifier = modifier
            .drawWithContent {
                if (shouldDraw) {
                    drawContent()
                }
            }
            .then(
                if (isOverflow) {
                    // Repeats the scroll without a practical end.
                    Modifier.basicMarquee(iterations = Int.MAX_VALUE)
                } else {
                    Modifier
                }
            ),
        color = color,
        fontWeight = fontWeight,
        textAlign = textAlign,
        overflow = TextOverflow.Ellipsis,
        softWrap = false,
        maxLines = 1,
        onTextLayout = { textLayoutResult ->
            // Shrink by 5% per layout pass while the text overflows, down to about 12sp.
            if (textLayoutResult.didOverflowWidth && resizedTextStyle.fontSize.value > 12.0f) {
                resizedTextStyle = resizedTextStyle.copy(
                    fontSize = resizedTextStyle.fontSize * 0.95f
                )
            } else {
                // Reached when the line fits or the floor is hit, which ends resizing and reveals
                // the text.
                shouldDraw = true
            }
        },
        style = resizedTextStyle
    )
}
