/*
 * Shows one series with its seasons and episodes. It collects SeriesDetailUiState from the view
 * model and filters the episodes down to the selected season. It then lays them out as a fixed
 * series column beside a list on wide screens, or as a single list with a header on narrow ones.
 * Focus is driven by two requesters and a flag. When loading ends, the selected chip takes focus.
 * After a chip has gained focus, the next season change scrolls the list to the top and moves
 * focus to the first episode. Chips and episode rows are built through SeasonChipItemContent and
 * SeriesDetailEpisodeItem, which receive the State object so they read its current value.
 */
package com.personal.auroraiptv.ui.screens.home

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.SubcomposeAsyncImage
import com.personal.auroraiptv.data.models.SeriesEpisode
import com.personal.auroraiptv.data.models.SeriesItem
import com.personal.auroraiptv.ui.theme.focusGlow
import com.personal.auroraiptv.ui.theme.rememberFocusScale
import com.personal.auroraiptv.viewmodel.SeriesDetailUiState
import com.personal.auroraiptv.viewmodel.SeriesDetailViewModel

/**
 * Singletons supplies the image loading slot and the AnimatedContent bodies for the cover, title
 * and plot used below.
 */
private typealias Singletons = ComposableSingletonsSeriesDetailScreen

/**
 * The base colour, used both for the screen fill and for the gradient laid over the backdrop.
 */
private val SeriesInk = Color(0xFF050815)

/**
 * Series detail: cover, title, facts and plot on the left; season chips, the selected season's
 * episodes and the focused episode's details on the right. Back is AuroraApp's BackHandler.
 */
@Composable
fun SeriesDetailScreen(
    series: SeriesItem,
    viewModel: SeriesDetailViewModel,
    onEpisodeSelected: (SeriesEpisode) -> Unit
) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED. The State
    // object itself is passed down as well, not just its value.
    val state = viewModel.uiState.collectAsStateWithLifecycle()
    val uiState = state.value
    val selectedChipFocusRequester = remember { FocusRequester() }
    val firstEpisodeFocusRequester = remember { FocusRequester() }
    // Set when a chip gains focus: the next season change then moves focus to its first episode.
    val shouldFocusFirstEpisode = remember { mutableStateOf(false) }
    val episodeListState = rememberLazyListState()
    // Recomputed on every recomposition. If selectedSeason matches no episode, the list is empty
    // and no episode rows are shown.
    val visibleEpisodes = uiState.episodes.filter { it.seasonNumber == uiState.selectedSeason }

    // Once loaded, the selected season chip takes the initial focus; a missing chip is ignored.
    LaunchedEffect(uiState.isLoading) {
        // The effect reruns each time isLoading changes, and also runs at first composition, so it
        // fires if the state is already loaded.
        if (!uiState.isLoading) {
            // Waits one frame so the chip row has been composed and laid out before focus is
            // requested.
            withFrameNanos { }
            runCatching { selectedChipFocusRequester.requestFocus() }
        }
    }
    // Keyed on the season, so this runs at first composition and again on every season change.
    LaunchedEffect(uiState.selectedSeason) {
        // Scrolls back to item 0, which is the header on narrow screens and otherwise the status
        // or chip row, so the chips come back into view.
        episodeListState.scrollToItem(0)
        if (shouldFocusFirstEpisode.value) {
            // The flag is cleared before the frame wait, so one chip focus leads to at most one
            // jump into the episode list.
            shouldFocusFirstEpisode.value = false
            withFrameNanos { }
            // If the new season has no rows, nothing carries this requester; requestFocus then
            // throws and runCatching drops the failure, leaving focus where it was.
            runCatching { firstEpisodeFocusRequester.requestFocus() }
        }
    }

    Box(modifier = Modifier.fillMaxSize().background(SeriesInk)) {
        // Falls back to the poster when the backdrop is null or blank: a backdropUrl of "" with a
        // posterUrl of "p" gives "p".
        val backdrop = series.backdropUrl?.takeIf { it.isNotBlank() } ?: series.posterUrl
        // When both URLs are missing or blank, no image is drawn and the plain background shows.
        if (!backdrop.isNullOrBlank()) {
            SubcomposeAsyncImage(
                model = backdrop,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                loading = Singletons.imageLoading,
                modifier = Modifier.fillMaxSize().alpha(0.3f)
            )
        }
        // Runs from fully opaque on the left to 40% on the right, so the text in the left column
        // stays readable over the backdrop.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Brush.horizontalGradient(listOf(SeriesInk, SeriesInk.copy(alpha = 0.7f), SeriesInk.copy(alpha = 0.4f))))
        )
        // On a TV-sized screen the series sits left of the seasons and episodes; a narrow screen
        // scrolls everything in one list under a small cover.
        BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
            // The layout switches at 600 dp: a 960 dp TV-width screen is wide, while a 400 dp
            // phone gets the single-list layout.
            val wide = maxWidth >= 600.dp
            Row(
                modifier = Modifier.fillMaxSize().padding(horizontal = if (wide) 48.dp else 12.dp, vertical = if (wide) 32.dp else 12.dp),
                horizontalArrangement = Arrangement.spacedBy(36.dp)
            ) {
                // Only the wide layout has this fixed 300 dp series column; the narrow layout puts
                // the same cover and info in the list's "header" item instead.
                if (wide) {
                    Column(modifier = Modifier.width(300.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        SeriesCover(series.posterUrl, Modifier.width(200.dp).height(300.dp))
                        SeriesInfo(series, uiState)
                    }
                }
                // weight(1f) gives the list whatever width the row has left after the series
                // column, or the whole width when there is no column.
                LazyColumn(
                    state = episodeListState,
                    modifier = Modifier.weight(1f).fillMaxSize(),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    contentPadding = PaddingValues(4.dp)
                ) {
                    if (!wide) {
                        item(key = "header") {
                            Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                                SeriesCover(series.posterUrl, Modifier.width(72.dp).height(108.dp))
                                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) { SeriesInfo(series, uiState) }
                            }
                        }
                    }
                    // Status, chips, episodes and focused-episode details are added after the
                    // optional header, in that order.
                    seasonsAndEpisodes(
                        uiState, state, visibleEpisodes, viewModel, onEpisodeSelected,
                        selectedChipFocusRequester, firstEpisodeFocusRequester, shouldFocusFirstEpisode
                    )
                }
            }
        }
    }
}

/** The cover, switched with an animation when its URL changes. */
@Composable
private fun SeriesCover(posterUrl: String?, modifier: Modifier) {
    // The clip comes before the background, so the placeholder fill shown while no image is
    // present has rounded corners too.
    Box(modifier = modifier.clip(RoundedCornerShape(14.dp)).background(Color(0xFF1A1F2E))) {
        AnimatedContent(
            targetState = posterUrl,
            modifier = Modifier.fillMaxSize(),
            label = "series-cover",
            content = Singletons.coverContent
        )
    }
}

/** Title, facts line and plot; get_series_info's plot and facts win over the list item's. */
@Composable
private fun SeriesInfo(series: SeriesItem, uiState: SeriesDetailUiState) {
    // The title animates whenever the series name changes.
    AnimatedContent(targetState = series.name, label = "series-title", content = Singletons.titleContent)
    // Duration is passed as null, so the facts line never shows a length. Genre and age rating
    // from uiState are used when non-null, and otherwise the list item's values are used.
    DetailMetaRow(
        year = series.releaseYear,
        rating = series.rating,
        duration = null,
        genre = uiState.seriesGenre ?: series.genre,
        ageRating = uiState.seriesAgeRating ?: series.ageRating
    )
    // The plot from uiState is used when non-null, and otherwise the list item's plot is used.
    AnimatedContent(targetState = uiState.seriesPlot ?: series.plot, label = "series-plot", content = Singletons.plotContent)
}

/** Loading and error states, the season chips, the selected season's episodes and the focused episode. */
private fun LazyListScope.seasonsAndEpisodes(
    uiState: SeriesDetailUiState,
    state: State<SeriesDetailUiState>,
    visibleEpisodes: List<SeriesEpisode>,
    viewModel: SeriesDetailViewModel,
    onEpisodeSelected: (SeriesEpisode) -> Unit,
    selectedChipFocusRequester: FocusRequester,
    firstEpisodeFocusRequester: FocusRequester,
    shouldFocusFirstEpisode: MutableState<Boolean>
) {
    // One item holds both states, so a spinner and an error message can appear together.
    if (uiState.isLoading || uiState.error != null) {
        item(key = "status") {
            Column {
                if (uiState.isLoading) {
                    CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)
                }
                uiState.error?.let {
                    Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyLarge)
                }
            }
        }
    }
    // With no seasons there is no chip row, and visibleEpisodes can then only match episodes whose
    // seasonNumber equals selectedSeason.
    if (uiState.seasons.isNotEmpty()) {
        item(key = "seasons") {
            LazyRow(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                contentPadding = PaddingValues(vertical = 6.dp, horizontal = 4.dp)
            ) {
                // The season number is used as the key, so seasons must be distinct; a lazy list
                // rejects duplicate keys. Each chip's content is built by SeasonChipItemContent
                // and run with the item scope and index.
                items(count = uiState.seasons.size, key = { uiState.seasons[it] }) { index ->
                    SeasonChipItemContent(uiState.seasons, selectedChipFocusRequester, viewModel, state, shouldFocusFirstEpisode)
                        .invoke(this, index)
                }
            }
        }
    }
    // Episode ids are used as keys, so they must be unique within the selected season.
    items(count = visibleEpisodes.size, key = { visibleEpisodes[it].id }) { index ->
        SeriesDetailEpisodeItem(
            visibleEpisodes,
            visibleEpisodes,
            uiState.focusedEpisode,
            firstEpisodeFocusRequester,
            selectedChipFocusRequester,
            viewModel,
            onEpisodeSelected,
            state
        ).invoke(this, index)
    }
    // Added as the last item, and only while an episode is marked as focused in the state.
    uiState.focusedEpisode?.let { episode ->
        item(key = "focused-episode") { FocusedEpisodeDetails(episode) }
    }
}

/** The focused episode's still, numbers, title and plot, under the episode list. */
@Composable
private fun FocusedEpisodeDetails(episode: SeriesEpisode) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White.copy(alpha = 0.05f))
            .padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // The still is shown only for a non-blank URL; otherwise the text column takes the whole
        // row.
        if (!episode.posterUrl.isNullOrBlank()) {
            SubcomposeAsyncImage(
                model = episode.posterUrl,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                loading = Singletons.imageLoading,
                modifier = Modifier.width(160.dp).height(90.dp).clip(RoundedCornerShape(8.dp))
            )
        }
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Gives "S1 E3" for episode 3 of season 1.
            Text(
                "S${episode.seasonNumber} E${episode.episodeNumber}",
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelMedium
            )
            Text(episode.title, color = Color.White, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
            // A null or blank plot adds no line, and a long one is cut to three lines.
            episode.plot?.takeIf { it.isNotBlank() }?.let {
                Text(
                    it,
                    color = Color.White.copy(alpha = 0.7f),
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}

/** One season chip ("Season N"); the selected chip is filled with the accent. */
@Composable
internal fun SeasonChip(
    season: Int,
    isSelected: Boolean,
    focusRequester: FocusRequester?,
    onClick: () -> Unit,
    onFocused: () -> Unit
) {
    var focused by remember { mutableStateOf(false) }
    val primary = MaterialTheme.colorScheme.primary
    val shape = RoundedCornerShape(50)
    Box(
        modifier = Modifier
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .scale(rememberFocusScale(focused))
            .focusGlow(focused, primary, shape)
            .clip(shape)
            .background(
                when {
                    // Selection beats focus: a focused selected chip keeps the accent fill and
                    // differs only by scale and glow.
                    isSelected -> primary
                    focused -> Color.White.copy(alpha = 0.22f)
                    else -> Color.White.copy(alpha = 0.08f)
                }
            )
            .onFocusChanged {
                focused = it.isFocused
                // onFocused fires only when focus is gained, never when it is lost.
                if (it.isFocused) onFocused()
            }
            .clickable(onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 8.dp)
    ) {
        Text(
            "Season $season",
            color = Color.White,
            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium,
            style = MaterialTheme.typography.labelLarge
        )
    }
}

/**
 * One episode row ("E{n} · title", a check when watched). D-pad goes through EpisodeRowKeyHandler
 * (select plays, an 800 ms hold toggles watched, up from the first row returns to the chips);
 * touch clicks play and a long press toggles watched.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun EpisodeRow(
    episode: SeriesEpisode,
    watched: Boolean,
    isFocused: Boolean,
    isFirst: Boolean,
    requester: FocusRequester?,
    onMoveUp: () -> Unit,
    onFocused: () -> Unit,
    onClick: () -> Unit,
    onToggleWatched: () -> Unit
) {
    // The press timing state lives here and not in the handler, so it survives when the handler is
    // rebuilt.
    val pressStartTime = remember { mutableLongStateOf(0L) }
    val isLongPressing = remember { mutableStateOf(false) }
    // The handler is rebuilt whenever a key changes, including when a caller passes new lambda
    // instances, but it keeps sharing the two states above.
    val keyHandler = remember(isFirst, onMoveUp, onToggleWatched, onClick) {
        EpisodeRowKeyHandler(isFirst, onMoveUp, onToggleWatched, onClick, pressStartTime, isLongPressing)
    }
    // hasFocus is the row's real input focus, while the isFocused parameter is the state's focused
    // episode; the two can differ, for example while focus is on the chips.
    var hasFocus by remember { mutableStateOf(false) }
    val primary = MaterialTheme.colorScheme.primary
    val shape = RoundedCornerShape(10.dp)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (requester != null) Modifier.focusRequester(requester) else Modifier)
            .scale(rememberFocusScale(hasFocus, 1.02f))
            .focusGlow(hasFocus, primary, shape)
            .clip(shape)
            .background(
                when {
                    // Real focus gets the accent tint and wins over the state's marked row, which
                    // only gets a lighter fill.
                    hasFocus -> primary.copy(alpha = 0.28f)
                    isFocused -> Color.White.copy(alpha = 0.10f)
                    else -> Color.White.copy(alpha = 0.04f)
                }
            )
            .onFocusChanged {
                hasFocus = it.isFocused
                if (it.isFocused) onFocused()
            }
            .onPreviewKeyEvent(keyHandler)
            .combinedClickable(onClick = onClick, onLongClick = onToggleWatched)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(
            "E${episode.episodeNumber} · ${episode.title}",
            color = Color.White,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.bodyLarge,
            modifier = Modifier.weight(1f)
        )
        // The check mark appears only for watched episodes; an unwatched row leaves that space
        // empty.
        if (watched) {
            Icon(Icons.Filled.Check, contentDescription = "Watched", tint = primary, modifier = Modifier.size(20.dp))
        }
    }
}
