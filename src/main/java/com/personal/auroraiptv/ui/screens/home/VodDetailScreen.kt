/*
 * Renders one movie's detail page from the view model's uiState, which carries the item, a loading
 * flag and an error message. Each state change recomposes the page, so fields appear as they
 * arrive, and a spinner sits beside Play while loading goes on. formatDuration turns minutes into
 * the short label that DetailMetaRow shows with the other facts, skipping any that are empty.
 * After the first frame with an item, focus moves to Play so a remote can start the movie at once.
 * Play hands the item currently shown to onPlay, and the arrow calls onBack.
 */
package com.personal.auroraiptv.ui.screens.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import com.personal.auroraiptv.data.models.VodItem
import com.personal.auroraiptv.ui.theme.focusGlow
import com.personal.auroraiptv.ui.theme.rememberFocusScale
import com.personal.auroraiptv.viewmodel.VodDetailViewModel

/**
 * DetailInk is both the page background and the first colour of the left gradient, so the scrim
 * blends into the base with no visible edge.
 */
private val DetailInk = Color(0xFF050815)

/** 105 gives "1h 45m", 120 gives "2h", 45 gives "45m"; null or non-positive gives null. */
internal fun formatDuration(mins: Int?): String? {
    // Zero and negative minutes give null, so DetailMetaRow drops the entry instead of showing
    // "0m".
    if (mins == null || mins <= 0) return null
    // Integer division and remainder split the total, for example 59 gives h = 0 and m = 59.
    val h = mins / 60
    val m = mins % 60
    // Branch order matters: h == 0 is tested first, so 59 gives "59m", and 60 (h = 1, m = 0)
    // reaches the second branch and gives "1h".
    return when {
        h == 0 -> "${m}m"
        m == 0 -> "${h}h"
        else -> "${h}h ${m}m"
    }
}

/** One line of short facts (year, rating, duration, genre, age rating), each its own text. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun DetailMetaRow(year: String?, rating: String?, duration: String?, genre: String?, ageRating: String?) {
    // One muted white is shared by all plain facts; only the rating uses the theme's primary
    // colour.
    val muted = Color.White.copy(alpha = 0.75f)
    // FlowRow wraps facts onto a new line when the row is too narrow, with 14dp between facts and
    // 4dp between wrapped lines.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Blank strings are skipped as well as null, so an empty field from the server leaves no
        // gap in the row.
        year?.takeIf { it.isNotBlank() }?.let { Text(it, color = muted, style = MaterialTheme.typography.bodyMedium) }
        rating?.takeIf { it.isNotBlank() }?.let {
            Text("★ $it", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyMedium)
        }
        // At this file's call site, duration comes from formatDuration, which returns either null
        // or a non-empty label, so only null is checked.
        duration?.let { Text(it, color = muted, style = MaterialTheme.typography.bodyMedium) }
        genre?.takeIf { it.isNotBlank() }?.let { Text(it, color = muted, style = MaterialTheme.typography.bodyMedium) }
        // The age rating is drawn as an outlined badge; border comes before padding, so the
        // outline surrounds the padded text.
        ageRating?.takeIf { it.isNotBlank() }?.let {
            Text(
                it,
                color = Color.White,
                style = MaterialTheme.typography.labelMedium,
                modifier = Modifier
                    .border(1.dp, Color.White.copy(alpha = 0.5f), RoundedCornerShape(4.dp))
                    .padding(horizontal = 6.dp, vertical = 2.dp)
            )
        }
    }
}

/**
 * Movie detail: backdrop, poster, facts, plot, cast and director, and Play. The view model starts
 * from the list item, so the known fields show while the full details load.
 */
@Composable
fun VodDetailScreen(
    viewModel: VodDetailViewModel,
    onPlay: (VodItem) -> Unit,
    onBack: () -> Unit
) {
    // Collection pauses while the lifecycle is below STARTED and resumes with the latest state.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // Kept in a local val so the item != null check below smart-casts it for the whole content
    // block.
    val item = uiState.item
    val playFocus = remember { FocusRequester() }
    // This source is passed to the Play button, so its focus state can drive the scale and glow.
    val playInteraction = remember { MutableInteractionSource() }
    val playFocused by playInteraction.collectIsFocusedAsState()
    val primary = MaterialTheme.colorScheme.primary

    // Play takes the initial focus once it is laid out; a missing node is ignored.
    LaunchedEffect(item != null) {
        // The effect is keyed on item != null, so it reruns when an item first appears, not on
        // each detail update; the empty frame lets Play be composed and attached before focus is
        // asked for.
        withFrameNanos { }
        runCatching { playFocus.requestFocus() }
    }

    Box(modifier = Modifier.fillMaxSize().background(DetailInk)) {
        // A blank backdropUrl falls back to posterUrl; with a null item both are null and no image
        // is drawn.
        val backdrop = item?.backdropUrl?.takeIf { it.isNotBlank() } ?: item?.posterUrl
        // The fallback poster URL may itself be blank, so it is checked again.
        if (!backdrop.isNullOrBlank()) {
            AsyncImage(
                model = backdrop,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize().alpha(0.35f)
            )
        }
        // Darkens the left side so the text stays readable over any backdrop.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Brush.horizontalGradient(listOf(DetailInk, DetailInk.copy(alpha = 0.6f), Color.Transparent)))
        )

        // The back button keeps the top-left corner; the content row below starts 64dp down, so
        // the two do not overlap.
        IconButton(onClick = onBack, modifier = Modifier.padding(16.dp)) {
            Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "Back", tint = Color.White)
        }

        // The facts, error and Play exist only once an item is present; with no item and no
        // loading in progress, only the back button is shown.
        if (item != null) {
            // On a TV-sized screen the poster sits left of the text; a narrow screen shows text only.
            BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
                // For example, a 960dp-wide TV screen is wide and a 411dp phone is not.
                val wide = maxWidth >= 600.dp
                Row(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(
                            start = if (wide) 72.dp else 16.dp,
                            end = if (wide) 48.dp else 16.dp,
                            top = 64.dp,
                            bottom = if (wide) 32.dp else 16.dp
                        ),
                    horizontalArrangement = Arrangement.spacedBy(36.dp)
                ) {
                    if (wide) {
                        // The fixed 220 × 330dp box keeps a 2:3 poster frame, and its dark fill
                        // stays visible when there is no poster image.
                        Box(
                            modifier = Modifier
                                .width(220.dp)
                                .height(330.dp)
                                .clip(RoundedCornerShape(14.dp))
                                .background(Color(0xFF1A1F2E))
                        ) {
                            if (!item.posterUrl.isNullOrBlank()) {
                                AsyncImage(
                                    model = item.posterUrl,
                                    contentDescription = null,
                                    contentScale = ContentScale.Crop,
                                    modifier = Modifier.fillMaxSize()
                                )
                            }
                        }
                    }
                    // weight(1f) gives the text column all the width left after the poster and the
                    // 36dp gap, and the scroll lets a long plot move past the screen edge.
                    Column(
                        modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        Text(
                            item.name,
                            color = Color.White,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.headlineMedium
                        )
                        DetailMetaRow(item.releaseYear, item.rating, formatDuration(item.durationMins), item.genre, item.ageRating)
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                            // Play is the target of playFocus; its scale and glow follow
                            // playFocused, and onPlay receives the item of the current
                            // composition, which may already hold the loaded details.
                            Button(
                                onClick = { onPlay(item) },
                                interactionSource = playInteraction,
                                shape = RoundedCornerShape(12.dp),
                                colors = ButtonDefaults.buttonColors(containerColor = primary, contentColor = Color.White),
                                modifier = Modifier
                                    .focusRequester(playFocus)
                                    .scale(rememberFocusScale(playFocused))
                                    .focusGlow(playFocused, primary, RoundedCornerShape(12.dp))
                            ) {
                                Icon(Icons.Filled.PlayArrow, contentDescription = null)
                                Spacer(Modifier.width(8.dp))
                                Text("Play", fontWeight = FontWeight.SemiBold)
                            }
                            // The spinner sits beside Play while the full details load, so the
                            // known fields stay usable meanwhile.
                            if (uiState.isLoading) {
                                CircularProgressIndicator(color = primary, strokeWidth = 3.dp, modifier = Modifier.size(28.dp))
                            }
                        }
                        // A load error is shown under the buttons and leaves the fields already
                        // shown in place.
                        uiState.error?.let {
                            Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
                        }
                        // Plot, cast and director are each left out when null or blank, so the
                        // column closes up around them.
                        item.plot?.takeIf { it.isNotBlank() }?.let {
                            Text(it, color = Color.White.copy(alpha = 0.85f), style = MaterialTheme.typography.bodyLarge)
                        }
                        item.cast?.takeIf { it.isNotBlank() }?.let {
                            Text("Cast: $it", color = Color.White.copy(alpha = 0.7f), style = MaterialTheme.typography.bodyMedium)
                        }
                        item.director?.takeIf { it.isNotBlank() }?.let {
                            Text("Director: $it", color = Color.White.copy(alpha = 0.7f), style = MaterialTheme.typography.bodyMedium)
                        }
                    }
                }
            }
        } else if (uiState.isLoading) {
            // The centred spinner appears only before any item exists; once there is one, the
            // small spinner beside Play takes over.
            CircularProgressIndicator(color = primary, modifier = Modifier.align(Alignment.Center))
        }
    }
}
