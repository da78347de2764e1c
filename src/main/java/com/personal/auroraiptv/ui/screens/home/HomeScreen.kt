package com.personal.auroraiptv.ui.screens.home

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.media3.ui.PlayerView
import coil.compose.AsyncImage
import coil.compose.SubcomposeAsyncImage
import com.personal.auroraiptv.data.models.ContentMode
import com.personal.auroraiptv.data.models.EpgProgramme
import com.personal.auroraiptv.data.models.EpgTimeFormat
import com.personal.auroraiptv.data.models.HomeSection
import com.personal.auroraiptv.data.models.LiveChannel
import com.personal.auroraiptv.data.models.SeriesItem
import com.personal.auroraiptv.data.models.VodItem
import com.personal.auroraiptv.ui.screens.settings.formatEpgTime
import com.personal.auroraiptv.ui.theme.LocalCardCornerRadius
import com.personal.auroraiptv.ui.theme.focusGlow
import com.personal.auroraiptv.ui.theme.rememberFocusScale
import com.personal.auroraiptv.ui.theme.shimmer
import com.personal.auroraiptv.viewmodel.GUIDE_WINDOW_MILLIS
import com.personal.auroraiptv.viewmodel.HomeViewModel
import com.personal.auroraiptv.viewmodel.currentGuideWindowStart
import kotlinx.coroutines.launch

/** Earlier/later move the 90-minute guide window by one half-hour slot. */
private const val GUIDE_PAGE_MILLIS = 30 * 60 * 1000L

private val ChannelColumnWidth = 200.dp

/** Guide settings that GuideChannelRow reads without GuidePanelItem passing them. */
private val LocalShowEpgProgressBar = staticCompositionLocalOf { true }
private val LocalShowProgrammeDescriptions = staticCompositionLocalOf { true }

/**
 * The TV Guide, Movies and TV sections: category sidebar (while [drawerOpen]), search, and either
 * the programme guide with the mini-player or the poster grid, depending on the view model's
 * content mode. The Movies/TV call leaves the guide-only parameters at their defaults.
 */
@Composable
fun HomeScreen(
    viewModel: HomeViewModel,
    drawerOpen: Boolean,
    onDrawerOpenChange: (Boolean) -> Unit,
    showChannelLogos: Boolean,
    epgTimeFormat: EpgTimeFormat,
    showEpgProgressBar: Boolean,
    animationsEnabled: Boolean,
    onChannelSelected: (LiveChannel) -> Unit,
    onVodSelected: (VodItem) -> Unit,
    onSeriesSelected: (SeriesItem) -> Unit,
    gridState: LazyGridState,
    guideGridState: LazyGridState,
    isProUser: Boolean,
    onOpenPaywall: () -> Unit,
    miniPlayerDismissedByBack: Boolean = false,
    focusedChannelId: String? = null,
    onClearFocus: () -> Unit = {},
    miniPlayerData: MiniPlayerData? = null,
    showProgrammeDescriptions: Boolean = true,
    onCloseMiniPlayer: () -> Unit = {},
) {
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val accent = MaterialTheme.colorScheme.primary
    val isGuide = state.contentMode == ContentMode.TvGuide

    val inputModeManager = LocalInputModeManager.current
    val focusManager = LocalFocusManager.current
    val scope = rememberCoroutineScope()
    val categoryFocus = remember { FocusRequester() }
    val firstPosterFocus = remember { FocusRequester() }
    val guideRestoreRowFocus = remember { FocusRequester() }
    val guideListState = rememberLazyListState()
    var guideWindowStart by remember { mutableLongStateOf(currentGuideWindowStart()) }
    // Last channel focused or selected in the guide: the target of the favourite button.
    var lastChannel by remember { mutableStateOf<LiveChannel?>(null) }
    // Guide row to focus next (after a category pick, or when the mini-player goes away).
    var pendingGuideFocusId by remember { mutableStateOf<String?>(null) }
    var focusContentOnClose by remember { mutableStateOf(false) }
    // Closing hides the panel until another channel is loaded into the mini-player.
    var miniPlayerClosed by remember(miniPlayerData?.channel?.id) { mutableStateOf(false) }

    // Moves D-pad focus into the content: the guide's last focused channel (its first row after a
    // category pick), or the grid's first visible poster (the top after a category pick).
    fun focusContent(fromTop: Boolean): Boolean {
        val latest = viewModel.uiState.value
        if (latest.contentMode == ContentMode.TvGuide) {
            val rows = latest.sections.flatMap { it.channels }
            val id = lastChannel?.id?.takeIf { last -> !fromTop && rows.any { it.id == last } }
                ?: rows.firstOrNull()?.id
            pendingGuideFocusId = id
            return id != null
        }
        val items = if (latest.contentMode == ContentMode.Movies) latest.vodItems else latest.seriesItems
        if (items.isEmpty()) return false
        scope.launch {
            if (fromTop) gridState.scrollToItem(0)
            withFrameNanos { }
            runCatching { firstPosterFocus.requestFocus() }
        }
        return true
    }

    // Focus follows the drawer: the selected category when it opens, the content when it closes
    // after a category pick.
    LaunchedEffect(drawerOpen) {
        withFrameNanos { }
        if (drawerOpen) {
            runCatching { categoryFocus.requestFocus() }
        } else if (focusContentOnClose) {
            focusContentOnClose = false
            // Only D-pad use moves focus on; after a touch the content is left unfocused.
            if (inputModeManager.inputMode == InputMode.Keyboard) focusContent(fromTop = true)
        }
    }

    // Back from the player (focusedChannelId) or a pending target: scroll the row in and focus it.
    val guideFocusTarget = focusedChannelId ?: pendingGuideFocusId
    LaunchedEffect(guideFocusTarget, state.sections, isGuide) {
        val id = guideFocusTarget ?: return@LaunchedEffect
        if (!isGuide) return@LaunchedEffect
        val index = guideRowIndex(state.sections, id)
        if (index != null) {
            // One item of context above, so a section's first row shows its title too.
            runCatching { guideListState.scrollToItem((index - 1).coerceAtLeast(0)) }
            withFrameNanos { }
            runCatching { guideRestoreRowFocus.requestFocus() }
        }
        // A channel missing from settled data is given up on; while loading it may still arrive.
        if (index != null || !state.isLoading) {
            pendingGuideFocusId = null
            if (focusedChannelId != null) onClearFocus()
        }
    }

    // A section added above (Favourites, Recently Watched) would open off-screen, since the list
    // keeps its first item in place; a list that was at its top stays there to show it.
    val sectionTitles = state.sections.map { it.title }
    remember(sectionTitles) {
        val atTop = Snapshot.withoutReadObservation {
            guideListState.firstVisibleItemIndex == 0 && guideListState.firstVisibleItemScrollOffset == 0
        }
        if (atTop) guideListState.requestScrollToItem(0)
    }

    // Set when back dismissed the mini-player: the guide takes focus back on that channel's row,
    // and the flag is cleared through onCloseMiniPlayer.
    LaunchedEffect(miniPlayerDismissedByBack) {
        if (miniPlayerDismissedByBack) {
            pendingGuideFocusId = lastChannel?.id
            onCloseMiniPlayer()
        }
    }

    val onGridFocusChanged: (Boolean) -> Unit = { focused ->
        if (focused && drawerOpen) onDrawerOpenChange(false)
    }

    CompositionLocalProvider(
        LocalShowEpgProgressBar provides showEpgProgressBar,
        LocalShowProgrammeDescriptions provides showProgrammeDescriptions,
    ) {
        Surface(modifier = Modifier.fillMaxSize(), color = Color(0xFF090B10), contentColor = Color.White) {
            Row(Modifier.fillMaxSize()) {
                AnimatedVisibility(
                    visible = drawerOpen,
                    enter = if (animationsEnabled) expandHorizontally() + fadeIn() else EnterTransition.None,
                    exit = if (animationsEnabled) shrinkHorizontally() + fadeOut() else ExitTransition.None,
                ) {
                    CategorySidebar(
                        categories = state.categories,
                        selectedCategory = state.selectedCategory,
                        focusRequester = categoryFocus,
                        onMoveRight = { focusContent(fromTop = false) },
                        onCategorySelected = { category ->
                            viewModel.selectCategory(category)
                            focusContentOnClose = true
                            onDrawerOpenChange(false)
                        },
                    )
                }
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .padding(horizontal = 24.dp, vertical = 20.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Header: section title, search and the guide's actions.
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        Text(
                            state.contentMode.label,
                            color = Color.White,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.headlineSmall,
                        )
                        OutlinedTextField(
                            value = state.searchQuery,
                            onValueChange = viewModel::updateSearchQuery,
                            // The field would keep every arrow press; up/down (and left/right
                            // while empty) move focus on, so the D-pad can leave it.
                            modifier = Modifier.weight(1f).onPreviewKeyEvent { event ->
                                val direction = when (event.key) {
                                    Key.DirectionDown -> FocusDirection.Down
                                    Key.DirectionUp -> FocusDirection.Up
                                    Key.DirectionLeft -> FocusDirection.Left.takeIf { state.searchQuery.isEmpty() }
                                    Key.DirectionRight -> FocusDirection.Right.takeIf { state.searchQuery.isEmpty() }
                                    else -> null
                                }
                                when {
                                    direction == null -> false
                                    event.type == KeyEventType.KeyDown -> {
                                        focusManager.moveFocus(direction)
                                        true
                                    }
                                    else -> true
                                }
                            },
                            label = ComposableSingletonsHomeScreen.searchLabel,
                            placeholder = ComposableSingletonsHomeScreen.searchPlaceholder,
                            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null, tint = accent) },
                            singleLine = true,
                            shape = RoundedCornerShape(12.dp),
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedTextColor = Color.White,
                                unfocusedTextColor = Color.White,
                                cursorColor = accent,
                                focusedBorderColor = accent,
                                unfocusedBorderColor = Color.White.copy(alpha = 0.18f),
                                focusedLabelColor = accent,
                                unfocusedLabelColor = Color.White.copy(alpha = 0.55f),
                            ),
                        )
                        if (isGuide) {
                            // The channel's current flag comes from the state, so the label
                            // follows each toggle.
                            val target = lastChannel?.let { last ->
                                state.channels.firstOrNull { it.id == last.id }
                                    ?: state.sections.firstNotNullOfOrNull { s -> s.channels.firstOrNull { it.id == last.id } }
                                    ?: last
                            }
                            ActionButton(
                                label = if (target?.isFavourite == true) "Unfavourite" else "Favourite",
                                icon = Icons.Default.Star,
                                enabled = target != null,
                                onClick = { target?.let(viewModel::toggleFavourite) },
                            )
                            ActionButton(
                                label = "Refresh guide",
                                icon = Icons.Default.Refresh,
                                onClick = viewModel::forceUpdateEpg,
                            )
                        }
                    }

                    val status = state.epgStatusMessage
                    if (isGuide && status != null) {
                        Text(status, color = accent, style = MaterialTheme.typography.bodyMedium)
                    }
                    val error = state.error
                    if (error != null) {
                        Text(error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
                    }

                    if (isGuide && miniPlayerData != null && !miniPlayerClosed) {
                        MiniPlayerPanel(
                            data = miniPlayerData,
                            epgByChannel = state.epgByChannel,
                            epgTimeFormat = epgTimeFormat,
                            onClose = {
                                miniPlayerData.player.pause()
                                miniPlayerClosed = true
                                pendingGuideFocusId = miniPlayerData.channel.id
                                onCloseMiniPlayer()
                            },
                        )
                    }

                    Box(Modifier.weight(1f).fillMaxWidth()) {
                        when (state.contentMode) {
                            ContentMode.TvGuide -> Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                GuideTimeHeader(
                                    windowStart = guideWindowStart,
                                    epgTimeFormat = epgTimeFormat,
                                    onEarlier = if (isProUser) ({ guideWindowStart -= GUIDE_PAGE_MILLIS }) else onOpenPaywall,
                                    onLater = if (isProUser) ({ guideWindowStart += GUIDE_PAGE_MILLIS }) else onOpenPaywall,
                                )
                                val noChannels = state.sections.all { it.channels.isEmpty() }
                                if (state.isLoading && noChannels) {
                                    LazyColumn(userScrollEnabled = false, verticalArrangement = Arrangement.spacedBy(6.dp)) {
                                        items(8, itemContent = ComposableSingletonsHomeScreen.guideSkeletonRow)
                                    }
                                } else {
                                    // Only the first section holding the target gets the restore
                                    // requester, so exactly one row takes focus.
                                    val restoreSection = guideFocusTarget?.let { id ->
                                        state.sections.firstOrNull { s -> s.channels.any { it.id == id } }?.title
                                    }
                                    LazyColumn(
                                        state = guideListState,
                                        verticalArrangement = Arrangement.spacedBy(6.dp),
                                        contentPadding = PaddingValues(bottom = 24.dp),
                                    ) {
                                        state.sections.forEach { section ->
                                            val channels = section.channels
                                            val title = section.title
                                            item(key = "title:$title") { SectionTitle(title) }
                                            if (channels.isEmpty()) {
                                                item(key = "empty:$title") { EmptyText(if (state.isLoading) "Loading channels…" else "No channels found") }
                                            }
                                            val rowContent = GuidePanelItem(
                                                items = channels,
                                                focusGuideOnChannelId = if (restoreSection == title) guideFocusTarget else null,
                                                guideRestoreRowFocus = guideRestoreRowFocus,
                                                epgByChannel = state.epgByChannel,
                                                guideWindowStart = guideWindowStart,
                                                epgLoadingChannelIds = state.epgLoadingChannelIds,
                                                onChannelSelected = { channel ->
                                                    lastChannel = channel
                                                    onChannelSelected(channel)
                                                },
                                                onGridFocusChanged = onGridFocusChanged,
                                                onChannelFocused = { lastChannel = it },
                                                onEarlier = { guideWindowStart -= GUIDE_PAGE_MILLIS },
                                                onLater = { guideWindowStart += GUIDE_PAGE_MILLIS },
                                                showChannelLogos = showChannelLogos,
                                                epgTimeFormat = epgTimeFormat,
                                                isProUser = isProUser,
                                                onShowPaywall = onOpenPaywall,
                                            )
                                            when (title) {
                                                "Favourites" -> items(
                                                    count = channels.size,
                                                    key = FavouritesItemKey({ "fav:" + (it as LiveChannel).id }, channels),
                                                    contentType = FavouritesContentType(FavouritesNullContentType(), channels),
                                                ) { index -> rowContent.invoke(this, index) }
                                                "Recently Watched" -> items(
                                                    count = channels.size,
                                                    key = RecentlyWatchedItemKey({ "recent:" + (it as LiveChannel).id }, channels),
                                                    contentType = RecentlyWatchedContentType(RecentlyWatchedNullContentType(), channels),
                                                ) { index -> rowContent.invoke(this, index) }
                                                else -> items(
                                                    count = channels.size,
                                                    key = GuidePanelItemKey({ index, channel -> "$title:$index:${channel.id}" }, channels),
                                                    contentType = GuidePanelItemContentType(channels),
                                                ) { index -> rowContent.invoke(this, index) }
                                            }
                                        }
                                    }
                                }
                            }

                            ContentMode.Movies -> PosterGrid(
                                items = state.vodItems,
                                isLoading = state.isLoading,
                                gridState = gridState,
                                firstPosterFocus = firstPosterFocus,
                                keyOf = { "vod:" + (it as VodItem).id },
                                posterUrl = { (it as VodItem).posterUrl },
                                posterName = { (it as VodItem).name },
                                posterMeta = { (it as VodItem).let { vod -> posterMeta(vod.releaseYear, vod.rating) } },
                                onGridFocusChanged = onGridFocusChanged,
                                onLeftFromGrid = { onDrawerOpenChange(true) },
                                onClick = { onVodSelected(it as VodItem) },
                            )

                            ContentMode.Tv -> PosterGrid(
                                items = state.seriesItems,
                                isLoading = state.isLoading,
                                gridState = gridState,
                                firstPosterFocus = firstPosterFocus,
                                keyOf = { "series:" + (it as SeriesItem).id },
                                posterUrl = { (it as SeriesItem).posterUrl },
                                posterName = { (it as SeriesItem).name },
                                posterMeta = { (it as SeriesItem).let { series -> posterMeta(series.releaseYear, series.rating) } },
                                onGridFocusChanged = onGridFocusChanged,
                                onLeftFromGrid = { onDrawerOpenChange(true) },
                                onClick = { onSeriesSelected(it as SeriesItem) },
                            )
                        }
                    }
                }
            }
        }
    }
}

/** LazyColumn index of the first row showing [channelId]: one title item per section, plus an
 *  "empty" item for sections without channels (as laid out in HomeScreen). */
private fun guideRowIndex(sections: List<HomeSection>, channelId: String): Int? {
    var index = 0
    for (section in sections) {
        index++
        if (section.channels.isEmpty()) index++
        val row = section.channels.indexOfFirst { it.id == channelId }
        if (row >= 0) return index + row
        index += section.channels.size
    }
    return null
}

/** "2021 · ★ 7.5" from whichever of year and rating are present. */
private fun posterMeta(year: String?, rating: String?): String =
    listOfNotNull(year?.takeIf { it.isNotBlank() }, rating?.takeIf { it.isNotBlank() }?.let { "★ $it" })
        .joinToString(" · ")

// ── Sidebar ──────────────────────────────────────────────────────────

@Composable
private fun CategorySidebar(
    categories: List<String>,
    selectedCategory: String,
    focusRequester: FocusRequester,
    onMoveRight: () -> Boolean,
    onCategorySelected: (String) -> Unit,
) {
    val heading = "Categories"
    Column(
        modifier = Modifier
            .width(240.dp)
            // D-pad right goes into the content rather than the header beside the first rows.
            .onPreviewKeyEvent { event ->
                event.type == KeyEventType.KeyDown && event.key == Key.DirectionRight && onMoveRight()
            }
            .fillMaxHeight()
            .background(Color(0xFF0D111A))
            .padding(horizontal = 12.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            heading,
            color = Color.White.copy(alpha = 0.6f),
            style = MaterialTheme.typography.labelLarge,
            modifier = Modifier.padding(horizontal = 14.dp),
        )
        LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            items(
                count = categories.size,
                key = CategorySidebarKey({ it }, categories),
                contentType = CategorySidebarContentType(CategorySidebarDefaultContentType, categories),
            ) { index ->
                // Called directly: the Compose compiler gives classes that implement a composable
                // function type no working generic invoke, so they can't be passed as itemContent.
                CategorySidebarItem(categories, selectedCategory, focusRequester, onCategorySelected).invoke(this, index)
            }
        }
    }
}

/** One sidebar entry: accent bar and tint when selected, glow when focused; click or D-pad centre selects. */
@Composable
internal fun SelectableRow(
    label: String,
    isSelected: Boolean,
    requester: FocusRequester?,
    onClick: () -> Unit,
) {
    val accent = MaterialTheme.colorScheme.primary
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(10.dp)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (requester != null) Modifier.focusRequester(requester) else Modifier)
            .focusGlow(focused, accent, shape, elevation = 12.dp)
            .clip(shape)
            .background(
                when {
                    focused -> accent.copy(alpha = 0.35f)
                    isSelected -> accent.copy(alpha = 0.16f)
                    else -> Color.Transparent
                }
            )
            .onFocusChanged { focused = it.isFocused }
            .selectable(selected = isSelected, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(width = 3.dp, height = 18.dp)
                .background(if (isSelected) accent else Color.Transparent, RoundedCornerShape(2.dp))
        )
        Spacer(Modifier.width(10.dp))
        Text(
            label,
            color = if (isSelected || focused) Color.White else Color.White.copy(alpha = 0.7f),
            fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}

/** An outlined button with an icon and a visible label (the label is what tests click). */
@Composable
private fun ActionButton(label: String, icon: ImageVector, onClick: () -> Unit, enabled: Boolean = true) {
    val accent = MaterialTheme.colorScheme.primary
    OutlinedButton(onClick = onClick, enabled = enabled) {
        Icon(icon, contentDescription = null, tint = if (enabled) accent else Color.White.copy(alpha = 0.3f))
        Spacer(Modifier.width(8.dp))
        Text(label, color = if (enabled) Color.White else Color.White.copy(alpha = 0.4f))
    }
}

@Composable
private fun SectionTitle(title: String) {
    Text(
        title,
        color = Color.White,
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.titleMedium,
        modifier = Modifier.padding(top = 10.dp, bottom = 2.dp),
    )
}

@Composable
private fun EmptyText(text: String) {
    Text(text, color = Color.White.copy(alpha = 0.5f), style = MaterialTheme.typography.bodyMedium)
}

// ── Guide ────────────────────────────────────────────────────────────

/** "Channel" over the channel column, the three half-hour marks of the window, earlier/later. */
@Composable
private fun GuideTimeHeader(
    windowStart: Long,
    epgTimeFormat: EpgTimeFormat,
    onEarlier: () -> Unit,
    onLater: () -> Unit,
) {
    val dim = Color.White.copy(alpha = 0.6f)
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Box(Modifier.width(ChannelColumnWidth).padding(start = 12.dp)) {
            CompositionLocalProvider(LocalContentColor provides dim, content = ComposableSingletonsHomeScreen.channelColumnHeader)
        }
        BoxWithConstraints(Modifier.weight(1f)) {
            val slotWidth = maxWidth / 3
            for (slot in 0 until 3) {
                Text(
                    formatEpgTime(windowStart + slot * GUIDE_PAGE_MILLIS, epgTimeFormat),
                    color = dim,
                    style = MaterialTheme.typography.labelLarge,
                    modifier = Modifier.offset(x = slotWidth * slot).padding(start = 8.dp),
                )
            }
        }
        IconButton(onClick = onEarlier) {
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = "Earlier", tint = dim)
        }
        IconButton(onClick = onLater) {
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = "Later", tint = dim)
        }
    }
}

/**
 * Places [programs] on the 90-minute window from [windowStart]: programmes are clipped to the
 * window, holes become gap blocks, and the two lists line up index by index (null for gaps).
 */
private fun buildTimeline(
    programs: List<EpgProgramme>,
    windowStart: Long,
    now: Long,
    format: EpgTimeFormat,
): Pair<List<ProgrammePlacement>, List<RenderProgramme?>> {
    val windowEnd = windowStart + GUIDE_WINDOW_MILLIS
    val span = GUIDE_WINDOW_MILLIS.toFloat()
    val blocks = mutableListOf<ProgrammePlacement>()
    val sources = mutableListOf<RenderProgramme?>()
    var cursor = windowStart
    fun gapUntil(end: Long) {
        blocks += ProgrammePlacement("", "", false, (cursor - windowStart) / span, (end - cursor) / span, isGap = true)
        sources += null
    }
    programs
        .filter { it.stopAt > windowStart && it.startAt < windowEnd }
        .sortedBy { it.startAt }
        .map { RenderProgramme(it, maxOf(it.startAt, windowStart), minOf(it.stopAt, windowEnd)) }
        .forEach { render ->
            // Overlapping programmes are cut where the previous one ends.
            val start = maxOf(render.startAt, cursor)
            if (render.stopAt <= start) return@forEach
            if (start > cursor) gapUntil(start)
            val programme = render.programme
            blocks += ProgrammePlacement(
                title = programme.title,
                subtitle = "${formatEpgTime(programme.startAt, format)} – ${formatEpgTime(programme.stopAt, format)}",
                highlighted = now >= programme.startAt && now < programme.stopAt,
                startFraction = (start - windowStart) / span,
                widthFraction = (render.stopAt - start) / span,
                isFuture = programme.startAt > now,
            )
            sources += render.copy(startAt = start)
            cursor = render.stopAt
        }
    if (cursor < windowEnd) gapUntil(windowEnd)
    return blocks to sources
}

/**
 * The focus target of the programme block at [index]: the shared first requester for the first
 * focusable block, its own requester for other programmes, none for gaps.
 */
internal fun programmeFocusRequester(
    blocks: List<ProgrammePlacement>,
    firstFocusableIndex: Int,
    firstFocusRequester: FocusRequester,
    perBlockFocusRequesters: List<FocusRequester>,
    index: Int,
): FocusRequester? = when {
    index !in blocks.indices || blocks[index].isGap -> null
    index == firstFocusableIndex -> firstFocusRequester
    else -> perBlockFocusRequesters.getOrNull(index)
}

/**
 * One guide row: the channel cell (logo, name; click or D-pad centre selects the channel) and its
 * programmes on the window. D-pad right from the cell enters the airing programme; left/right
 * inside the timeline go through [ProgrammeTimelineKeyHandler], paging at either end.
 */
@Composable
internal fun GuideChannelRow(
    channel: LiveChannel,
    programs: List<EpgProgramme>,
    windowStart: Long,
    isLoading: Boolean,
    onSelected: () -> Unit,
    onGridFocusChanged: (Boolean) -> Unit,
    onRowFocused: () -> Unit,
    onEarlier: () -> Unit,
    onLater: () -> Unit,
    rowFocusRequester: FocusRequester?,
    showChannelLogo: Boolean,
    epgTimeFormat: EpgTimeFormat,
    isProUser: Boolean,
    onShowPaywall: () -> Unit,
) {
    val accent = MaterialTheme.colorScheme.primary
    val showProgress = LocalShowEpgProgressBar.current
    val showDescriptions = LocalShowProgrammeDescriptions.current
    val now = System.currentTimeMillis()
    val minute = now / 60_000L
    val (blocks, sources) = remember(programs, windowStart, minute, epgTimeFormat) {
        buildTimeline(programs, windowStart, now, epgTimeFormat)
    }
    val firstFocusableIndex = blocks.indexOfFirst { it.highlighted }.takeIf { it >= 0 }
        ?: blocks.indexOfFirst { !it.isGap }
    val firstFocusRequester = remember { FocusRequester() }
    val perBlockFocusRequesters = remember(blocks.size) { List(blocks.size) { FocusRequester() } }
    val focusedIndex = remember { mutableStateOf(-1) }
    // Paging the timeline is Pro; with gating off in this build isProUser is always true.
    val keyHandler = ProgrammeTimelineKeyHandler(
        placements = blocks,
        focusedIndex = focusedIndex,
        firstFocusableIndex = firstFocusableIndex,
        firstFocusRequester = firstFocusRequester,
        perBlockFocusRequesters = perBlockFocusRequesters,
        onEarlier = if (isProUser) onEarlier else onShowPaywall,
        onLater = if (isProUser) onLater else onShowPaywall,
    )
    var cellFocused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(10.dp)

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(if (showDescriptions) 84.dp else 64.dp)
            .onFocusChanged {
                onGridFocusChanged(it.hasFocus)
                if (it.hasFocus) onRowFocused()
            },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(
            modifier = Modifier
                .width(ChannelColumnWidth)
                .fillMaxHeight()
                .then(if (rowFocusRequester != null) Modifier.focusRequester(rowFocusRequester) else Modifier)
                .focusProperties { if (firstFocusableIndex >= 0) right = firstFocusRequester }
                .focusGlow(cellFocused, accent, shape, elevation = 12.dp)
                .clip(shape)
                .background(if (cellFocused) accent.copy(alpha = 0.3f) else Color.White.copy(alpha = 0.05f))
                .onFocusChanged { cellFocused = it.isFocused }
                .clickable(onClick = onSelected)
                .padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            val logo = channel.logoUrl
            if (showChannelLogo && !logo.isNullOrBlank()) {
                AsyncImage(
                    model = logo,
                    contentDescription = null,
                    contentScale = ContentScale.Fit,
                    modifier = Modifier.size(36.dp),
                )
            }
            Text(
                channel.name,
                color = Color.White,
                fontWeight = FontWeight.SemiBold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.titleSmall,
            )
        }
        BoxWithConstraints(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .clip(shape)
                .background(Color.White.copy(alpha = 0.02f))
                .onKeyEvent { keyHandler(it) },
        ) {
            val width = maxWidth
            // Keys sit directly in the loop (gaps are skipped before it), so a programme paged
            // in ahead of the focused one moves it instead of recreating it and losing focus.
            blocks.indices.filter { sources[it] != null }.forEach { index ->
                val programme = sources[index]!!.programme
                key(programme.id, programme.startAt) {
                    ProgrammeBlock(
                        placement = blocks[index],
                        programme = programme,
                        index = index,
                        timelineWidth = width,
                        focusRequester = programmeFocusRequester(
                            blocks, firstFocusableIndex, firstFocusRequester, perBlockFocusRequesters, index
                        ),
                        focusedIndex = focusedIndex,
                        now = now,
                        showProgress = showProgress,
                        showDescription = showDescriptions,
                        onClick = onSelected,
                    )
                }
            }
            if (programs.isEmpty()) {
                Text(
                    if (isLoading) "Loading guide…" else "No guide data",
                    color = Color.White.copy(alpha = 0.45f),
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.align(Alignment.CenterStart).padding(start = 12.dp),
                )
            }
        }
    }
}

/** A programme on the timeline: title, time range, optional description and progress bar. */
@Composable
private fun ProgrammeBlock(
    placement: ProgrammePlacement,
    programme: EpgProgramme,
    index: Int,
    timelineWidth: Dp,
    focusRequester: FocusRequester?,
    focusedIndex: MutableState<Int>,
    now: Long,
    showProgress: Boolean,
    showDescription: Boolean,
    onClick: () -> Unit,
) {
    val accent = MaterialTheme.colorScheme.primary
    var focused by remember { mutableStateOf(false) }
    // Keeps the key handler's index right when paging shifts this block to another position.
    if (focused) SideEffect { focusedIndex.value = index }
    val shape = RoundedCornerShape(8.dp)
    Column(
        modifier = Modifier
            .offset(x = timelineWidth * placement.startFraction)
            .width(timelineWidth * placement.widthFraction)
            .fillMaxHeight()
            .padding(2.dp)
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .focusGlow(focused, accent, shape, elevation = 12.dp)
            .clip(shape)
            .background(
                when {
                    focused -> accent.copy(alpha = 0.45f)
                    placement.highlighted -> accent.copy(alpha = 0.22f)
                    placement.isFuture -> Color.White.copy(alpha = 0.07f)
                    else -> Color.White.copy(alpha = 0.04f)
                }
            )
            .border(1.dp, if (focused) accent else Color.Transparent, shape)
            .onFocusChanged {
                focused = it.isFocused
                if (!it.isFocused && focusedIndex.value == index) focusedIndex.value = -1
            }
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 4.dp),
        verticalArrangement = Arrangement.Center,
    ) {
        Text(
            placement.title,
            color = Color.White,
            fontWeight = if (placement.highlighted) FontWeight.SemiBold else FontWeight.Normal,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.bodyMedium,
        )
        Text(
            placement.subtitle,
            color = Color.White.copy(alpha = 0.6f),
            maxLines = 1,
            overflow = TextOverflow.Clip,
            style = MaterialTheme.typography.labelSmall,
        )
        val description = programme.description
        if (showDescription && !description.isNullOrBlank()) {
            Text(
                description,
                color = Color.White.copy(alpha = 0.5f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        if (showProgress && placement.highlighted) {
            val length = (programme.stopAt - programme.startAt).coerceAtLeast(1L)
            val progress = ((now - programme.startAt).toFloat() / length).coerceIn(0f, 1f)
            LinearProgressIndicator(
                progress = { progress },
                color = accent,
                trackColor = Color.White.copy(alpha = 0.12f),
                modifier = Modifier.fillMaxWidth().padding(top = 3.dp).height(3.dp),
            )
        }
    }
}

/** Placeholder guide row while channels load. */
@Composable
internal fun GuideSkeletonRow() {
    val shape = RoundedCornerShape(10.dp)
    Row(
        modifier = Modifier.fillMaxWidth().height(64.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Box(Modifier.width(ChannelColumnWidth).fillMaxHeight().clip(shape).shimmer())
        Box(Modifier.weight(1f).fillMaxHeight().clip(shape).shimmer())
    }
}

// ── Mini-player ──────────────────────────────────────────────────────

/** The playing channel's video with its now/next programmes and player state, and a close button. */
@Composable
private fun MiniPlayerPanel(
    data: MiniPlayerData,
    epgByChannel: Map<String, List<EpgProgramme>>,
    epgTimeFormat: EpgTimeFormat,
    onClose: () -> Unit,
) {
    val accent = MaterialTheme.colorScheme.primary
    val now = System.currentTimeMillis()
    val current = currentProgramme(data.channel, epgByChannel, now)
    val next = nextProgramme(data.channel, epgByChannel, now)
    val playerState = data.uiState
    val error = playerState.error
    val status = when {
        error != null -> "Playback error: $error"
        playerState.isBuffering -> "Buffering…"
        playerState.isPlaying -> "Playing"
        else -> "Paused"
    }
    val shape = RoundedCornerShape(14.dp)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(132.dp)
            .clip(shape)
            .background(Color(0xFF11151F))
            .border(1.dp, accent.copy(alpha = 0.35f), shape)
            .padding(10.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .fillMaxHeight()
                .aspectRatio(16f / 9f)
                .clip(RoundedCornerShape(10.dp))
                .background(Color.Black)
        ) {
            AndroidView(
                factory = { context ->
                    PlayerView(context).apply {
                        useController = false
                        player = data.player
                    }
                },
                update = { it.player = data.player },
                onRelease = { it.player = null },
                modifier = Modifier.fillMaxSize(),
            )
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(
                data.channel.name,
                color = Color.White,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.titleMedium,
            )
            if (current != null) {
                Text(
                    "Now: ${current.title} · ${formatEpgTime(current.startAt, epgTimeFormat)} – ${formatEpgTime(current.stopAt, epgTimeFormat)}",
                    color = Color.White.copy(alpha = 0.85f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            if (next != null) {
                Text(
                    "Next: ${next.title} · ${formatEpgTime(next.startAt, epgTimeFormat)}",
                    color = Color.White.copy(alpha = 0.6f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Text(
                status,
                color = if (error != null) MaterialTheme.colorScheme.error else accent,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        IconButton(onClick = onClose) {
            Icon(Icons.Default.Close, contentDescription = "Close mini-player", tint = accent)
        }
    }
}

// ── Poster grid ──────────────────────────────────────────────────────

@Composable
private fun PosterGrid(
    items: List<Any?>,
    isLoading: Boolean,
    gridState: LazyGridState,
    firstPosterFocus: FocusRequester,
    keyOf: (Any?) -> Any,
    posterUrl: (Any?) -> String?,
    posterName: (Any?) -> String,
    posterMeta: (Any?) -> String,
    onGridFocusChanged: (Boolean) -> Unit,
    onLeftFromGrid: () -> Unit,
    onClick: (Any?) -> Unit,
) {
    val firstVisible by remember(gridState) { derivedStateOf { gridState.firstVisibleItemIndex } }
    val columns = GridCells.Adaptive(minSize = 150.dp)
    val spacing = Arrangement.spacedBy(16.dp)
    when {
        isLoading && items.isEmpty() -> LazyVerticalGrid(
            columns = columns,
            userScrollEnabled = false,
            horizontalArrangement = spacing,
            verticalArrangement = spacing,
        ) {
            items(12, itemContent = ComposableSingletonsHomeScreen.posterSkeleton)
        }

        items.isEmpty() -> EmptyText(if (isLoading) "Loading…" else "No titles found")

        else -> LazyVerticalGrid(
            columns = columns,
            state = gridState,
            horizontalArrangement = spacing,
            verticalArrangement = spacing,
            contentPadding = PaddingValues(8.dp),
        ) {
            items(
                count = items.size,
                key = PosterGridKey(keyOf, items),
                span = PosterGridSpan({ GridItemSpan(1) }, items),
                contentType = PosterGridContentType(PosterGridDefaultContentType, items),
            ) { index ->
                // The first visible poster is where focus enters the grid from the sidebar.
                Box(if (index == firstVisible) Modifier.focusRequester(firstPosterFocus) else Modifier) {
                    PosterGridItem(index, items, posterUrl, posterName, posterMeta, onGridFocusChanged, onLeftFromGrid, onClick)
                }
            }
        }
    }
}

/**
 * A poster with its title and meta line. Click or D-pad centre selects it; D-pad left with
 * nothing further left in the grid calls [onLeftFromGrid] (the screen opens the drawer).
 */
@Composable
internal fun PosterCard(
    poster: String?,
    name: String,
    meta: String,
    onGridFocusChanged: (Boolean) -> Unit,
    onLeftFromGrid: () -> Unit,
    onClick: () -> Unit,
) {
    val accent = MaterialTheme.colorScheme.primary
    val focusManager = LocalFocusManager.current
    var focused by remember { mutableStateOf(false) }
    val scale = rememberFocusScale(focused)
    val shape = RoundedCornerShape(LocalCardCornerRadius.current)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .graphicsLayer {
                scaleX = scale
                scaleY = scale
            }
            .focusGlow(focused, accent, shape)
            .clip(shape)
            .background(Color(0xFF11151F))
            .border(1.dp, if (focused) accent else Color.White.copy(alpha = 0.08f), shape)
            .onFocusChanged {
                focused = it.isFocused
                onGridFocusChanged(it.isFocused)
            }
            .onPreviewKeyEvent { event ->
                if (event.type == KeyEventType.KeyDown && event.key == Key.DirectionLeft) {
                    if (!focusManager.moveFocus(FocusDirection.Left)) onLeftFromGrid()
                    true
                } else {
                    false
                }
            }
            .clickable(onClick = onClick),
    ) {
        SubcomposeAsyncImage(
            model = poster,
            contentDescription = null,
            loading = ComposableSingletonsHomeScreen.posterImageLoading,
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxWidth().aspectRatio(2f / 3f),
        )
        Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                name,
                color = Color.White,
                fontWeight = FontWeight.SemiBold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodyMedium,
            )
            if (meta.isNotBlank()) {
                Text(meta, color = Color.White.copy(alpha = 0.6f), maxLines = 1, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/** Placeholder poster while the grid loads. */
@Composable
internal fun PosterSkeleton() {
    val shape = RoundedCornerShape(LocalCardCornerRadius.current)
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Box(Modifier.fillMaxWidth().aspectRatio(2f / 3f).clip(shape).shimmer())
        Box(Modifier.fillMaxWidth(0.7f).height(14.dp).clip(shape).shimmer())
    }
}
