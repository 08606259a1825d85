/*
 * Renders a horizontally scrollable row of tabs from a generic list, where the caller supplies
 * each item's label and owns the selected index. Clicking a tab only reports its index through
 * onTabSelected. The highlight moves only when the caller passes a new selectedTabIndex back in.
 */
package ru.jalnezo.simedpatientcommon.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRowDefaults
import androidx.compose.material3.TabRowDefaults.tabIndicatorOffset
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.jalnezo.simedpatientcommon.R

@Composable
fun <T> Tabs(
    selectedTabIndex: Int,
    items: List<T>,
    itemName: (T) -> String,
    onTabSelected: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The indicator reads tabPositions[selectedTabIndex], so the index must be between 0 and
    // items.size - 1, which also means items must not be empty.
    ScrollableTabRow(selectedTabIndex = selectedTabIndex, modifier = modifier,
        containerColor = colorResource(id = R.color.colorWhite),
        edgePadding = 15.dp,
        indicator = { tabPositions ->
            TabRowDefaults.SecondaryIndicator(
                Modifier.tabIndicatorOffset(tabPositions[selectedTabIndex]),
                color = colorResource(id = R.color.colorPrimary)
            )
        }
    ) {
        // The click lambda is remembered by onTabSelected and index, so recompositions with the
        // same callback reuse one lambda per tab rather than building a new one each time.
        items.forEachIndexed { index, item ->
            val onClick = remember(onTabSelected, index) {
                { onTabSelected(index) } }
            // The selected tab gets the primary colour and semibold text, while the others get the
            // black text colour and normal weight.
            Tab(
                selected = selectedTabIndex == index,
                onClick = onClick,
                selectedContentColor = Color.LightGray,
                content = {
                    Text(
                        text = itemName(item),
                        modifier = Modifier.padding(horizontal = 20.dp, vertical = 10.dp),
                        color = if (selectedTabIndex == index) colorResource(id = R.color.colorPrimary)
                                else colorResource(id = R.color.colorBlackText),
                        fontSize = 15.sp,
                        fontWeight = if (selectedTabIndex == index) FontWeight.SemiBold
                                else FontWeight.Normal
                    )
                }
            )
        }
    }
}
