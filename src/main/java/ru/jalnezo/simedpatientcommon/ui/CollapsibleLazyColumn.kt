package ru.jalnezo.simedpatientcommon.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateSetOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.snapshots.SnapshotStateSet
import androidx.compose.runtime.withFrameNanos
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.R

/**
 * Composable для отображения списка разделов, включенных в [LazyColumn] с функционалом "сворачиваемости"
 * *
 * @param sections - список разделов
 * @param sectionContent - map, содержащая данные для каждого раздела по его ключу [sectionKey]
 * @param sectionKey - функция, возвращающая ключ раздела, этот ключ будет использоваться для идентификации раздела и связи с контентом в [sectionContent]
 * @param header - верхняя часть компонента - заголовок раздела. Передаем [Composable], который будет использоваться в качестве заголовка
 * @param modifier - [modifier]
 * @param animation - анимация
 * @param state - state объект, содержащий в себе ключи всех развернутых разделов и состояние списка [LazyColumn].
 * Ключи разделов (элементов списка [sections]) которые нужно развернуть по умолчанию указываются в [rememberCollapsibleColumnState]
 * @param itemRender - [Composable], который будет использоваться для отрисовки элементов списка
 */
@Composable
fun <T, A> CollapsibleLazyColumn(
    sections: List<T>,
    sectionContent: Map<Int, List<A>>,
    sectionKey: T.() -> Int,
    header: @Composable RowScope.(T) -> Unit,
    modifier: Modifier = Modifier,
    animation: Boolean = true,
    state: CollapsibleColumnState = rememberCollapsibleColumnState(),
    itemRender: @Composable (A, itemIndex: Int, totalItems: Int) -> Unit
) {
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    val windowInfo = LocalWindowInfo.current
    // This is a plain dp number. It is the starting or target height for animated sections.
    val screenHeight = with(density) { windowInfo.containerSize.height.toDp() }.value
    val sectionAnimating = remember { mutableStateSetOf<Int>() }
    val sectionHeight = remember { mutableStateListOf<Float>() }
    LazyColumn(
        modifier = modifier,
        state = state.listState
    ) {
        sections.forEachIndexed { sectionIndex, section ->
            val sectionId = section.sectionKey()
            val isCollapsed = !state.expandedKeys.contains(sectionId)
            // A section with no entry in sectionContent still shows its header, with nothing under
            // it.
            val items = sectionContent[sectionId] ?: emptyList()
            // Заголовок раздела, отображается одним пунктом LazyColumn
            item(key = sectionId) {
                Row(
                    modifier = Modifier
                        .clickable {
                            // The isCollapsed captured here is the value before this click, so a
                            // true value means the click expands the section. The set is state, so
                            // the change recomposes the list.
                            if (isCollapsed) state.expandedKeys.add(sectionId) else state.expandedKeys.remove(sectionId)
                            var withoutAnimation = animation.not()
                            var scrollAfterExpand = false
                            // Если последний пункт и достаточно места под ней - то анимацию оставляем
                            if (sectionIndex == sections.size - 1 && state.listState.layoutInfo.visibleItemsInfo.isNotEmpty()) {
                                val lastVisibleItem = state.listState.layoutInfo.visibleItemsInfo.last()
                                // This compares against the header's item key, so it only matches
                                // when the header itself, not its content, is the last visible
                                // item.
                                if (lastVisibleItem.key == sectionId) {
                                    val lastItemEnd = lastVisibleItem.offset
                                    val viewportEnd = state.listState.layoutInfo.viewportEndOffset
                                    val remainingSpace = viewportEnd - lastItemEnd

                                    if (remainingSpace <= lastVisibleItem.size) {
                                        withoutAnimation = true
                                        scrollAfterExpand = true
                                    }
                                }
                            }
                            if (withoutAnimation) {
                                // Without animation, collapsing needs no extra step: the next
                                // composition simply drops the section's items.
                                if (isCollapsed && scrollAfterExpand) {
                                    scope.launch {
                                        animateCollapsedSection(
                                            state = state
                                        )
                                    }
                                }
                            } else {
                                // While the key is in this set, the section's items are drawn in
                                // one height-capped item instead of lazily. The set and key are
                                // handed to animateSectionHeight.
                                sectionAnimating += sectionId
                            }
                        }
                        .fillMaxWidth()
                        .padding(vertical = 2.dp)
                        .background(
                            color = colorResource(R.color.colorMainPageBackground),
                        )
                        .padding(horizontal = 15.dp, vertical = 10.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    header(section)

                    Icon(
                        imageVector = if (isCollapsed) {
                            Icons.Default.KeyboardArrowDown
                        } else {
                            Icons.Default.KeyboardArrowUp
                        },
                        contentDescription = "",
                        tint = colorResource(id = R.color.colorBlackText)
                    )
                }
            }

            // Если раздел в процессе анимации, то пункты отображаются в анимированном режиме
            if (sectionAnimating.contains(sectionId)) {
                // Пункты раздела в контейнере с анимируемой высотой
                item {
                    val height = remember {
                        // At this point isCollapsed already holds the value after the click. A
                        // collapsing section starts at screen height and shrinks, and an expanding
                        // one starts at zero.
                        Animatable(if (isCollapsed) screenHeight else 0f)
                    }
                    // Changing isCollapsed restarts the effect, for example on a second click
                    // during the animation, and the animation continues from the current height.
                    LaunchedEffect(sectionHeight, isCollapsed) {
                        animateSectionHeight(
                            actualHeight = height,
                            isCollapsed = isCollapsed,
                            screenHeight = screenHeight,
                            sectionAnimating = sectionAnimating,
                            sectionId = sectionId
                        )
                    }
                    // During the animation all items are composed at once, and their height is
                    // capped by the animated value in dp.
                    Column(
                        modifier = Modifier
                            .heightIn(max = height.value.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // The result is discarded. Index and total match the lazy branch, so items
                        // render the same in both modes.
                        items.mapIndexed { index, item ->
                            itemRender(
                                item,
                                index,
                                items.size
                            )
                        }
                    }
                }
            } else {
                // Если раздел развернут и не анимируется, то пункты отображаются в обычном режиме
                if (!isCollapsed) {
                    // Items have no key, so they are tracked by position.
                    itemsIndexed(
                        items = items
                    ) { index, item ->
                        itemRender(
                            item,
                            index,
                            items.size
                        )
                    }
                }
            }
        }
    }
}

@Composable
fun rememberCollapsibleColumnState(
    defaultExpandedKeys: List<Int> = emptyList()
): CollapsibleColumnState {
    val listState = rememberLazyListState()
    val expandedKeys = remember {
        mutableStateSetOf<Int>().apply {
            // defaultExpandedKeys is read only on the first composition. Later changes to it are
            // ignored.
            addAll(defaultExpandedKeys)
        }
    }
    // The initializer runs only when no saved state is restored.
    return rememberSaveable(
        saver = CollapsibleColumnState.saver
    ) {
        CollapsibleColumnState(
            expandedKeys = expandedKeys,
            listState = listState
        )
    }
}

/**
 * Keys of the expanded sections and the list's scroll state. The saver keeps both across
 * configuration changes.
 */
data class CollapsibleColumnState(
    val expandedKeys: SnapshotStateSet<Int>,
    val listState: LazyListState,
) {
    companion object {
        val saver: Saver<CollapsibleColumnState, Any> = Saver(
            save = {
                listOf(it.expandedKeys.toList(), it.listState.firstVisibleItemIndex, it.listState.firstVisibleItemScrollOffset)
            },
            restore = {
                val saved = it as List<*>
                CollapsibleColumnState(
                    expandedKeys = mutableStateSetOf<Int>().apply { addAll((saved[0] as List<*>).map { key -> key as Int }) },
                    listState = LazyListState(saved[1] as Int, saved[2] as Int)
                )
            }
        )
    }
}

/**
 * After a section near the end of the list was expanded without animation, scrolls down by a third
 * of the viewport so its first items come into view.
 */
suspend fun animateCollapsedSection(state: CollapsibleColumnState) {
    // Waits a frame so the expanded items are laid out before scrolling.
    withFrameNanos { }
    val viewport = state.listState.layoutInfo.viewportSize.height
    state.listState.animateScrollBy(viewport / 3f)
}

/**
 * Animates the section container's height (in dp) to 0 when collapsing or to the screen height
 * when expanding, then ends the section's animated mode.
 */
suspend fun animateSectionHeight(
    actualHeight: Animatable<Float, AnimationVector1D>,
    isCollapsed: Boolean,
    screenHeight: Float,
    sectionAnimating: SnapshotStateSet<Int>,
    sectionId: Int,
) {
    actualHeight.animateTo(if (isCollapsed) 0f else screenHeight, tween(300))
    sectionAnimating.remove(sectionId)
}
