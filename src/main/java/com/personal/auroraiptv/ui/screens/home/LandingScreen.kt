/*
 * Renders the home screen as one vertically scrolling column: a header with account status,
 * Settings and the update check, then one image tile per ContentMode, the continue-watching cards
 * and, when allowed, the Aurora Pro card. All data and actions arrive as parameters and callbacks,
 * so the only state held here is the first tile's focus requester and each card's own focus flag.
 * FocusCard is the shared frame for tiles, continue items and the Pro card, and
 * ContinueItemContent fills each continue card. On entry an effect waits one frame and then moves
 * focus to the tile at index 0, the only tile that carries that requester.
 */
package com.personal.auroraiptv.ui.screens.home

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.personal.auroraiptv.R
import com.personal.auroraiptv.data.models.AccountInfo
import com.personal.auroraiptv.data.models.ContentMode
import com.personal.auroraiptv.data.models.ContinueItem
import com.personal.auroraiptv.ui.theme.LocalCardCornerRadius
import com.personal.auroraiptv.ui.theme.focusGlow
import com.personal.auroraiptv.ui.theme.rememberFocusScale
import java.text.DateFormat
import java.util.Date

/** The features listed on the Aurora Pro card. */
private val proFeatures = listOf(
    ProFeature(Icons.Default.PlayArrow, "Movie library", "Every film your provider offers, on demand"),
    ProFeature(Icons.Default.Star, "Series & episodes", "Seasons, episodes and watched marks"),
    ProFeature(Icons.Default.Favorite, "Resume anywhere", "Pick up movies and episodes where you left off")
)

/**
 * The start screen: account status, library counts, one tile per [ContentMode], the continue
 * watching row, Settings, the update check and the Aurora Pro card. The first tile takes focus.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun LandingScreen(
    accountInfo: AccountInfo?,
    liveCount: Int,
    movieCount: Int,
    seriesCount: Int,
    continueItems: List<ContinueItem>,
    onOpenContent: (ContentMode) -> Unit,
    onOpenContinueItem: (ContinueItem) -> Unit,
    onOpenSettings: () -> Unit,
    onOpenPro: () -> Unit,
    onCheckForUpdates: () -> Unit,
    appVersionLabel: String,
    updateStatusText: String?,
    updateCheckInProgress: Boolean,
    showProAccess: Boolean
) {
    // Read once and reused for the update button, the status line, the progress bars and the Pro
    // card, so all of them follow the theme's primary colour.
    val accent = MaterialTheme.colorScheme.primary
    // remember keeps one requester across recompositions; the tile loop below attaches it only to
    // the tile at index 0.
    val firstTileFocus = remember { FocusRequester() }
    // Runs once per entry, so returning to Landing puts focus back on the first tile.
    LaunchedEffect(Unit) {
        // Waits one frame so the host view is attached and laid out before focus is asked for.
        withFrameNanos { }
        // requestFocus throws if no node carries the requester, for example when ContentMode has
        // no entries; runCatching drops that failure so the screen still shows.
        runCatching { firstTileFocus.requestFocus() }
    }

    // The background is applied before verticalScroll, so the gradient is sized to the viewport
    // and stays put. The padding comes after the scroll, so it belongs to the scrolled content and
    // moves with it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.linearGradient(listOf(Color(0xFF071024), Color(0xFF0A071A), Color(0xFF020511)))
            )
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 40.dp, vertical = 28.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp)
    ) {
        // Header: logo, account, Settings and the update check; wraps on narrow screens so every
        // control keeps its full size.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Centred on its FlowRow line so the two-line account block lines up with the buttons,
            // which have different heights.
            Row(
                modifier = Modifier.align(Alignment.CenterVertically),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(20.dp)
            ) {
                Image(
                    painter = painterResource(R.drawable.app_logo_full),
                    contentDescription = "Aurora IPTV",
                    modifier = Modifier.height(56.dp).widthIn(max = 220.dp),
                    contentScale = ContentScale.Fit
                )
                Column {
                    // Both a null and a blank status fall back to "Unknown", so a status of ""
                    // shows "Status: Unknown".
                    Text(
                        "Status: ${accountInfo?.status?.takeIf { it.isNotBlank() } ?: "Unknown"}",
                        color = Color.White,
                        style = MaterialTheme.typography.titleSmall
                    )
                    // Passed to Date(Long), so it is read as milliseconds since the epoch. A null
                    // value shows "No expiry", and any other value is formatted as a medium date
                    // in the device's default locale.
                    val expiresAt = accountInfo?.expiresAt
                    Text(
                        if (expiresAt != null) "Expires ${DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(expiresAt))}"
                        else "No expiry",
                        color = Color.White.copy(alpha = 0.65f),
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
            OutlinedButton(onClick = onOpenSettings, modifier = Modifier.align(Alignment.CenterVertically)) {
                Icon(Icons.Default.Settings, contentDescription = null, tint = Color.White)
                Spacer(Modifier.width(8.dp))
                Text("Settings", color = Color.White)
            }
            // Disabled while a check runs, so it cannot start a second check until
            // updateCheckInProgress turns false again.
            Button(
                onClick = onCheckForUpdates,
                enabled = !updateCheckInProgress,
                modifier = Modifier.align(Alignment.CenterVertically),
                colors = ButtonDefaults.buttonColors(containerColor = accent)
            ) {
                // The 16 dp spinner takes the refresh icon's place, so the button keeps roughly
                // the same width while a check runs.
                if (updateCheckInProgress) {
                    CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp, color = Color.White)
                } else {
                    Icon(Icons.Default.Refresh, contentDescription = null)
                }
                Spacer(Modifier.width(8.dp))
                Text("Check for updates")
                Spacer(Modifier.width(8.dp))
                Text(appVersionLabel, style = MaterialTheme.typography.labelSmall)
            }
        }
        // Shown only when the text is non-null; an empty string still adds an empty Text and its
        // spacing.
        if (updateStatusText != null) {
            Text(updateStatusText, color = accent, style = MaterialTheme.typography.bodyMedium)
        }

        // One tile per section; D-pad left/right moves between them.
        Row(horizontalArrangement = Arrangement.spacedBy(20.dp)) {
            // Tiles follow the enum's declaration order, so the first declared mode receives the
            // initial focus. Because the when below is an exhaustive expression, adding a mode
            // will not compile until it has its own branch.
            ContentMode.entries.forEachIndexed { index, mode ->
                val (image, count) = when (mode) {
                    // Counts are not pluralised, so a count of 1 reads "1 channels".
                    ContentMode.TvGuide -> R.drawable.livetv to "$liveCount channels"
                    ContentMode.Movies -> R.drawable.movies to "$movieCount movies"
                    ContentMode.Tv -> R.drawable.shows to "$seriesCount series"
                }
                // weight(1f) splits the row's width equally between the tiles, whatever the number
                // of modes.
                FocusCard(
                    onClick = { onOpenContent(mode) },
                    modifier = Modifier
                        .weight(1f)
                        .height(150.dp)
                        .then(if (index == 0) Modifier.focusRequester(firstTileFocus) else Modifier)
                ) {
                    Box(Modifier.fillMaxSize()) {
                        Image(
                            painter = painterResource(image),
                            contentDescription = null,
                            contentScale = ContentScale.Crop,
                            modifier = Modifier.fillMaxSize()
                        )
                        // A scrim that runs from clear to 80% black, so the white label at the
                        // bottom stays readable over any artwork.
                        Box(
                            Modifier
                                .fillMaxSize()
                                .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.8f))))
                        )
                        Column(Modifier.align(Alignment.BottomStart).padding(14.dp)) {
                            Text(
                                mode.label,
                                color = Color.White,
                                fontWeight = FontWeight.Bold,
                                style = MaterialTheme.typography.titleLarge
                            )
                            Text(count, color = Color.White.copy(alpha = 0.75f), style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }
        }

        // The whole section, heading included, is left out when there is nothing to resume.
        if (continueItems.isNotEmpty()) Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(
                "Continue watching",
                color = Color.White,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium
            )
            // Wraps rather than scrolling sideways, so the page's one vertical scroll reaches every item.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // Each card has a fixed width of 200 dp, so FlowRow fits as many per line as the
                // width allows and wraps the rest.
                continueItems.forEach { item ->
                    FocusCard(onClick = { onOpenContinueItem(item) }, modifier = Modifier.width(200.dp)) {
                        // ContinueItemContent extends ColumnScope, which is possible here because
                        // FocusCard gives its content lambda a ColumnScope receiver.
                        ContinueItemContent(item, accent)
                    }
                }
            }
        }

        // The whole card is one focus and click target that opens onOpenPro; the feature rows
        // inside it cannot take focus themselves.
        if (showProAccess) {
            FocusCard(onClick = onOpenPro, modifier = Modifier.fillMaxWidth()) {
                Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text(
                        "Aurora Pro",
                        color = accent,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium
                    )
                    // Rows appear in the order of proFeatures.
                    proFeatures.forEach { feature ->
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            Icon(feature.icon, contentDescription = null, tint = accent, modifier = Modifier.size(20.dp))
                            Column {
                                Text(feature.title, color = Color.White, style = MaterialTheme.typography.bodyMedium)
                                Text(
                                    feature.description,
                                    color = Color.White.copy(alpha = 0.6f),
                                    style = MaterialTheme.typography.bodySmall
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/** Poster (when there is one), title, subtitle and watched progress of one continue item. */
@Composable
private fun ColumnScope.ContinueItemContent(item: ContinueItem, accent: Color) {
    // A fixed 100 dp band with a faint fill that sits behind the poster, so cards keep the same
    // height with or without an image.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(100.dp)
            .background(Color.White.copy(alpha = 0.04f)),
        contentAlignment = Alignment.Center
    ) {
        // Only null is checked, so a blank URL is still handed to AsyncImage.
        if (item.posterUrl != null) {
            AsyncImage(
                model = item.posterUrl,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize()
            )
        } else {
            Icon(Icons.Default.PlayArrow, contentDescription = null, tint = Color.White.copy(alpha = 0.5f))
        }
    }
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // A single line with an ellipsis keeps every card the same height, so cards on one FlowRow
        // line stay aligned.
        Text(
            item.title,
            color = Color.White,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.bodyMedium
        )
        Text(
            item.subtitle,
            color = Color.White.copy(alpha = 0.6f),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.bodySmall
        )
        // The value is clamped to 0..1: 0.45 fills 45% of the bar, 1.3 fills all of it and -0.2
        // shows it empty.
        LinearProgressIndicator(
            progress = { item.watchedPercentage.coerceIn(0f, 1f) },
            color = accent,
            trackColor = Color.White.copy(alpha = 0.12f),
            modifier = Modifier.fillMaxWidth().padding(top = 4.dp)
        )
    }
}

/** A clickable, focusable card that grows and glows in the accent colour while focused. */
@Composable
private fun FocusCard(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit
) {
    // This flag is the only per-card state. It drives the scale, the glow and the border colour.
    var focused by remember { mutableStateOf(false) }
    val scale = rememberFocusScale(focused)
    val accent = MaterialTheme.colorScheme.primary
    // The same shape is used by the glow, the clip and the border, so all three follow the same
    // corners.
    val shape = RoundedCornerShape(LocalCardCornerRadius.current)
    Column(
        modifier = modifier
            .graphicsLayer {
                scaleX = scale
                scaleY = scale
            }
            .focusGlow(focused, accent, shape)
            .clip(shape)
            .background(Color(0xFF11151F))
            .border(1.dp, if (focused) accent else Color.White.copy(alpha = 0.08f), shape)
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick),
        content = content
    )
}
