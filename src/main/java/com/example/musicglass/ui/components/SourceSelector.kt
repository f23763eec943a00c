/*
 * Shows the music sources as a row of liquid-glass tabs over a backdrop, highlights the tab whose
 * name matches the selected source, and reports every tap as that source's lowercase name.
 */
package com.example.musicglass.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.musicglass.data.model.MusicSource
import com.kyant.backdrop.Backdrop

// 源选择器组件
@Composable
fun SourceSelector(
    selectedSource: String,
    sources: List<MusicSource>,
    onSourceSelected: (String) -> Unit,
    backdrop: Backdrop,
    modifier: Modifier = Modifier
) {
    // Both sides are lowercased before comparing, so "Local" matches "local". If nothing matches,
    // indexOfFirst gives -1, which coerceAtLeast turns into 0, so the first tab is highlighted.
    val selectedIndex = sources.indexOfFirst {
        it.name.lowercase() == selectedSource.lowercase()
    }.coerceAtLeast(0)

    LiquidBottomTabs(
        { selectedIndex },
        { index ->
            val source = sources[index]
            // The tab container reports a selection by index. It is mapped back to a lowercase
            // name, the same form the matching above compares.
            onSourceSelected(source.name.lowercase())
        },
        backdrop,
        sources.size,
        modifier.padding(horizontal = 16.dp)
    ) {
        sources.forEachIndexed { index, source ->
            val isSelected = index == selectedIndex

            // A tap on a single tab reports its name directly, just like the container's index
            // callback.
            LiquidBottomTab(
                {
                    onSourceSelected(source.name.lowercase())
                }
            ) {
                // The selected label is semibold blue, and the others are medium dark gray.
                Text(
                    text = source.label,
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Medium,
                    color = if (isSelected) Color(0xFF0088FF) else Color(0xFF222222),
                    maxLines = 1
                )
            }
        }
    }
}
