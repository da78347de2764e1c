/*
 * Plays one stream full screen on a Media3 ExoPlayer and draws its own overlay: a top bar, a
 * status or error box, now-and-next programme lines with a play/pause button, and a side panel of
 * audio and subtitle tracks. The player is either the one passed in or one built here from the
 * buffer and decoder settings. A DisposableEffect keyed on the player and the URL list attaches a
 * PlayerListener that writes buffering, playing, track, message, error and retry values into
 * mutable states; each write recomposes the screen, which then recomputes the button state and the
 * track lists. On dispose, progress is reported before teardown passes to ExoPlayerDisposable.
 * Track picks are written back as the player's track selection parameters.
 */
package com.personal.auroraiptv.ui.screens.player

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.ui.PlayerView
import com.personal.auroraiptv.data.models.BufferDuration
import com.personal.auroraiptv.data.models.BufferSize
import com.personal.auroraiptv.data.models.EpgTimeFormat
import com.personal.auroraiptv.data.models.StreamFormat
import com.personal.auroraiptv.ui.screens.settings.buildTrackSelectionParameters
import com.personal.auroraiptv.ui.screens.settings.formatEpgTime
import com.personal.auroraiptv.ui.screens.settings.resolveStreamUrl
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * One selectable row of the track panel. [group] is null only for the subtitle "Off" row, which
 * disables the text track type instead of overriding a track.
 */
data class TrackOption(
    val key: String,
    val label: String,
    val isSelected: Boolean,
    val trackType: Int,
    val group: Tracks.Group? = null,
    val trackIndex: Int = 0
)

/** How often progress is reported while a movie or episode plays. */
private const val PROGRESS_INTERVAL_MS = 5_000L

/**
 * Full-screen player for live channels, movies, episodes and continue-watching items.
 *
 * With [player] (the mini-player's) the screen only attaches to it: no media is loaded, no
 * fallback is tried and the player is not released. Otherwise it builds its own ExoPlayer from the
 * buffer and decoder settings and walks the stream-format fallback list on errors. [id] marks a
 * movie or episode whose progress goes to [onProgressUpdate].
 */
@Composable
fun PlayerScreen(
    channelName: String,
    streamUrl: String,
    player: ExoPlayer? = null,
    id: String? = null,
    onBack: () -> Unit,
    onProgressUpdate: (String, Float) -> Unit = { _, _ -> },
    streamFormatPreference: StreamFormat,
    bufferDuration: BufferDuration,
    bufferSize: BufferSize,
    hardwareDecoderEnabled: Boolean,
    audioLanguagePreference: String,
    subtitleLanguagePreference: String,
    autoPlayPreference: Boolean,
    keepScreenAwake: Boolean,
    currentProgrammeTitle: String? = null,
    currentProgrammeDescription: String? = null,
    currentProgrammeStartAt: Long? = null,
    currentProgrammeStopAt: Long? = null,
    nextProgrammeTitle: String? = null,
    nextProgrammeStartAt: Long? = null,
    nextProgrammeStopAt: Long? = null
) {
    // The context is used only to build the player.
    val context = LocalContext.current
    // The host view carries the keepScreenOn flag set by the effect further down.
    val hostView = LocalView.current
    val accent = MaterialTheme.colorScheme.primary
    // Decides, for this composition, between attaching to the passed player and loading media
    // itself.
    val isExternalPlayer = player != null
    // Preferred format first, then the other formats in enum order; equal URLs are tried once.
    val streamUrls = remember(streamUrl, streamFormatPreference) {
        (listOf(streamFormatPreference) + StreamFormat.entries)
            .map { resolveStreamUrl(streamUrl, it) }
            .distinct()
    }
    // The buffer and decoder settings are read once per player: a change applies to the next one.
    val exoPlayer = remember(player, streamUrls) {
        // With no player passed, a change to the URL list builds a fresh player; the
        // DisposableEffect keyed on the old one runs its disposal.
        player ?: buildExoPlayer(context, bufferDuration, bufferSize, hardwareDecoderEnabled)
    }

    // These stay as MutableState objects rather than delegated values so the listener can write
    // into them from outside the composition.
    val isBuffering = remember { mutableStateOf(false) }
    val playbackMessage = remember { mutableStateOf("") }
    // The initial values are read from the player, so an attached mini-player's state shows at
    // once instead of waiting for its next event.
    val isPlaying = remember { mutableStateOf(exoPlayer.isPlaying) }
    val currentTracks = remember { mutableStateOf(exoPlayer.currentTracks) }
    val playbackError = remember { mutableStateOf<String?>(null) }
    // Position in streamUrls of the URL being tried; it is reset to 0 whenever media is loaded
    // here.
    val retryIndex = remember { mutableStateOf(0) }
    // For an attached player this mirrors its current playWhenReady; otherwise it matches the
    // autoplay value set on the player below.
    var playRequested by remember { mutableStateOf(if (isExternalPlayer) exoPlayer.playWhenReady else autoPlayPreference) }
    var showTracks by remember { mutableStateOf(false) }
    // The effects below live longer than one composition, so they read the latest callback through
    // this holder instead of the one captured at their start.
    val latestProgressUpdate by rememberUpdatedState(onProgressUpdate)

    // Reports position / duration for movies and episodes once the duration is known.
    val reportProgress: () -> Unit = {
        val duration = exoPlayer.duration
        if (id != null && duration != C.TIME_UNSET && duration > 0) {
            // For example, a position of 30,000ms in a 120,000ms movie reports 0.25; a live stream
            // with an unset duration reports nothing.
            latestProgressUpdate(id, (exoPlayer.currentPosition.toFloat() / duration).coerceIn(0f, 1f))
        }
    }

    // Keyed on the player and URL list, so a new list detaches the old listener and loads the
    // stream again.
    DisposableEffect(exoPlayer, streamUrls) {
        val listener = PlayerListener(
            isBuffering = isBuffering,
            playbackMessage = playbackMessage,
            isPlaying = isPlaying,
            currentTracks = currentTracks,
            isExternalPlayer = isExternalPlayer,
            streamUrls = streamUrls,
            player = exoPlayer,
            playbackError = playbackError,
            retryIndex = retryIndex
        )
        // The listener is added before media is set and prepared, so no state change from loading
        // is missed.
        exoPlayer.addListener(listener)
        // Language preferences are assigned to an attached player too, replacing the selection
        // parameters it had.
        exoPlayer.trackSelectionParameters =
            buildTrackSelectionParameters(audioLanguagePreference, subtitleLanguagePreference)
        if (!isExternalPlayer) {
            // The fallback position and any old error are cleared so the new URL list starts from
            // its first entry.
            retryIndex.value = 0
            playbackError.value = null
            // The first entry is the preferred format's URL, because that format was placed first
            // and distinct keeps the first occurrence of each URL.
            exoPlayer.setMediaItem(MediaItem.fromUri(streamUrls.first()))
            exoPlayer.prepare()
            // Set after prepare, so with autoplay on the stream starts as soon as enough is
            // buffered.
            exoPlayer.playWhenReady = autoPlayPreference
        } else {
            // The listener only hears later changes, so the buffering state and any existing error
            // of an attached player are copied in once here.
            isBuffering.value = exoPlayer.playbackState == Player.STATE_BUFFERING
            // The message comes from the cause, then the error itself, then fixed text.
            exoPlayer.playerError?.let { error ->
                playbackError.value = error.cause?.message ?: error.message ?: "Stream could not be opened"
            }
        }
        // Built before onDispose so the closure holds this run's player and listener; the flag is
        // passed so an attached player is left running.
        val disposable = ExoPlayerDisposable(exoPlayer, listener, isExternalPlayer)
        onDispose {
            // The last position is saved before the player is released.
            reportProgress()
            disposable.dispose()
        }
    }

    // Keeps the display on while the player is shown; the view's earlier value comes back after.
    DisposableEffect(hostView, keepScreenAwake) {
        // The earlier flag is captured before any change; KeepScreenOnResult is this effect's
        // disposal, and with keepScreenAwake false the flag is never touched.
        val previous = hostView.keepScreenOn
        if (keepScreenAwake) hostView.keepScreenOn = true
        KeepScreenOnResult(hostView, previous)
    }

    if (id != null) {
        // Keyed on isPlaying, so each pause cancels the loop and each resume starts a new one:
        // playing for 12s reports at 5s and 10s, and a pause at 12s reports nothing until
        // disposal.
        LaunchedEffect(exoPlayer, isPlaying.value) {
            while (isPlaying.value) {
                delay(PROGRESS_INTERVAL_MS)
                reportProgress()
            }
        }
    }

    BackHandler { onBack() }
    // Registered later, so while the panel is open back closes it first.
    BackHandler(enabled = showTracks) { showTracks = false }

    val playFocus = remember { FocusRequester() }
    LaunchedEffect(Unit) {
        // Waits one frame so the host view is attached and laid out before focus is asked for.
        withFrameNanos { }
        runCatching { playFocus.requestFocus() }
    }

    // Pause shows while playing or about to play; an ended, failed or stopped stream offers Play.
    // The state is read when the listener's updates recompose the screen.
    val playbackState = exoPlayer.playbackState
    // For example, after Play with the player still buffering and no error, isPlaying is false but
    // Pause shows; once the state is ENDED or IDLE, Play shows.
    val showPause = isPlaying.value || (
        playRequested && playbackError.value == null &&
            playbackState != Player.STATE_ENDED && playbackState != Player.STATE_IDLE
        )
    // The branch follows showPause from the composition that drew the button, so the click always
    // does what the label says.
    val togglePlayback = {
        if (showPause) {
            exoPlayer.pause()
            playRequested = false
        } else {
            // READY and BUFFERING need no preparation and go straight to play().
            when (exoPlayer.playbackState) {
                // After a failure, Play retries the last URL tried.
                Player.STATE_IDLE -> {
                    // The error is cleared first so its box disappears while the stream reloads.
                    playbackError.value = null
                    exoPlayer.prepare()
                }
                // An ended stream moves back to the default position of the current item, so Play
                // starts it over.
                Player.STATE_ENDED -> exoPlayer.seekToDefaultPosition()
            }
            exoPlayer.play()
            // Setting this now shows Pause at once, before the listener reports playing.
            playRequested = true
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
    ) {
        // The built-in controller is turned off because this screen draws its own overlay; update
        // rebinds the view if a different player is remembered.
        AndroidView(
            factory = { viewContext ->
                PlayerView(viewContext).apply {
                    useController = false
                    this.player = exoPlayer
                }
            },
            update = { it.player = exoPlayer },
            // Detaching only clears this view's surface, so a mini-player view keeps its own.
            onRelease = { it.player = null },
            modifier = Modifier.fillMaxSize()
        )

        // Top bar: back, title and the track panel toggle.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Brush.verticalGradient(listOf(Color.Black.copy(alpha = 0.75f), Color.Transparent)))
                .padding(horizontal = 24.dp, vertical = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "Back", tint = Color.White)
            }
            Text(
                channelName,
                color = Color.White,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f)
            )
            // Only toggles visibility; the track lists are built inside the panel block below.
            OutlinedButton(onClick = { showTracks = !showTracks }) {
                Icon(Icons.AutoMirrored.Filled.List, contentDescription = "Tracks", tint = Color.White)
                Spacer(Modifier.width(8.dp))
                Text("Tracks", color = Color.White)
            }
        }

        // Buffering / fallback messages and the final error.
        Column(
            modifier = Modifier.align(Alignment.Center).padding(32.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // An error takes precedence over any buffering or fallback message.
            val error = playbackError.value
            if (error != null) {
                Column(
                    modifier = Modifier
                        .clip(RoundedCornerShape(16.dp))
                        .background(Color(0xFF11151F).copy(alpha = 0.92f))
                        .padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        "Playback error",
                        color = Color.White,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium
                    )
                    Spacer(Modifier.height(6.dp))
                    Text(error, color = Color.White.copy(alpha = 0.8f), style = MaterialTheme.typography.bodyMedium)
                }
            } else if (playbackMessage.value.isNotEmpty()) {
                // An empty message hides the chip, so it shows only while the listener has
                // something to say.
                Text(
                    playbackMessage.value,
                    color = Color.White,
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier
                        .clip(RoundedCornerShape(12.dp))
                        .background(Color.Black.copy(alpha = 0.6f))
                        .padding(horizontal = 16.dp, vertical = 8.dp)
                )
            }
        }

        // Bottom bar: now / next for live channels and the play / pause control.
        Column(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth()
                .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.85f))))
                .padding(horizontal = 32.dp, vertical = 20.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // The programme block is drawn only when a current title is known; its time and
            // description lines are each optional.
            if (currentProgrammeTitle != null) {
                Text(
                    currentProgrammeTitle,
                    color = Color.White,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleMedium
                )
                // The time line is left out when either end of the programme is unknown.
                programmeTimeRange(currentProgrammeStartAt, currentProgrammeStopAt)?.let {
                    Text(it, color = accent, style = MaterialTheme.typography.bodyMedium)
                }
                if (!currentProgrammeDescription.isNullOrBlank()) {
                    Text(
                        currentProgrammeDescription,
                        color = Color.White.copy(alpha = 0.72f),
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
            // For example, with a range the line reads "Next: title" followed by two spaces and
            // the time range; without one, only the title.
            if (nextProgrammeTitle != null) {
                val range = programmeTimeRange(nextProgrammeStartAt, nextProgrammeStopAt)
                Text(
                    if (range != null) "Next: $nextProgrammeTitle  $range" else "Next: $nextProgrammeTitle",
                    color = Color.White.copy(alpha = 0.6f),
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // This button holds playFocus, so it is focused when the screen opens.
            Button(
                onClick = togglePlayback,
                modifier = Modifier.focusRequester(playFocus),
                colors = ButtonDefaults.buttonColors(containerColor = accent)
            ) {
                if (showPause) PauseGlyph() else Icon(Icons.Default.PlayArrow, contentDescription = "Play")
                Spacer(Modifier.width(8.dp))
                Text(if (showPause) "Pause" else "Play")
            }
        }

        // Track lists are built only while the panel is open.
        if (showTracks) {
            val tracks = currentTracks.value
            // Rebuilt whenever the listener stores a new Tracks value.
            val audioOptions = remember(tracks) { trackOptions(tracks, C.TRACK_TYPE_AUDIO) }
            val subtitleOptions = remember(tracks, exoPlayer) {
                // Whether text is disabled is read only when the tracks or the player change, not
                // on every parameter change.
                val textDisabled = C.TRACK_TYPE_TEXT in exoPlayer.trackSelectionParameters.disabledTrackTypes
                val options = trackOptions(tracks, C.TRACK_TYPE_TEXT)
                // Off is marked when text is disabled or no text track is selected; while text is
                // disabled, every other row is shown unselected even if its group reports a
                // selection.
                listOf(
                    TrackOption(
                        key = "text-off",
                        label = "Off",
                        isSelected = textDisabled || options.none { it.isSelected },
                        trackType = C.TRACK_TYPE_TEXT
                    )
                ) + options.map { if (textDisabled) it.copy(isSelected = false) else it }
            }
            // Every row, audio or subtitle, goes through the same selectTrack call.
            val onSelect: (TrackOption) -> Unit = { option -> selectTrack(exoPlayer, option) }
            Column(
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .fillMaxHeight()
                    .width(320.dp)
                    .background(Color(0xFF11151F).copy(alpha = 0.95f))
                    .padding(16.dp)
            ) {
                Text(
                    "Audio & subtitles",
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium
                )
                Spacer(Modifier.height(8.dp))
                // Both sections share one lazy list, so focus moves from the audio rows straight
                // into the subtitle rows.
                LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    trackSection("Audio", audioOptions, accent, onSelect)
                    trackSection("Subtitles", subtitleOptions, accent, onSelect)
                }
            }
        }
    }
}

/** Two bars standing in for a pause icon, which material-icons-core lacks. */
@Composable
private fun PauseGlyph() {
    // Inside the Button this is the button's content colour, so the bars match the label text.
    val color = LocalContentColor.current
    Row(
        modifier = Modifier.semantics { contentDescription = "Pause" },
        horizontalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // Two 5 × 16dp bars 4dp apart form the glyph.
        repeat(2) { Box(Modifier.size(width = 5.dp, height = 16.dp).background(color)) }
    }
}

/** A section header followed by its options, drawn by [CombinedTrackPanelItemContent]. */
private fun LazyListScope.trackSection(
    title: String,
    options: List<TrackOption>,
    accent: Color,
    onSelect: (TrackOption) -> Unit
) {
    // The header is wrapped in a one-element list so it can use the same keyed items call as the
    // options, giving keys such as "header-Audio".
    val header = listOf(title)
    val headerKey = ItemKeyLookup({ "header-$it" }, header)
    items(
        count = header.size,
        key = { index -> headerKey(index) ?: index },
        contentType = ContentTypeLookup(NullContentType, header)
    ) { index ->
        Text(
            header[index],
            color = Color.White.copy(alpha = 0.6f),
            style = MaterialTheme.typography.labelLarge,
            modifier = Modifier.padding(top = 8.dp, bottom = 2.dp)
        )
    }
    // Built once per section and reused for every option row.
    val content = CombinedTrackPanelItemContent(options, accent, onSelect)
    // Row keys come from TrackOption.key in the form type-group-track, plus "text-off" for the Off
    // row, so no two keys in the list collide.
    items(
        count = options.size,
        key = CombinedTrackPanelKey({ it.key }, options),
        contentType = CombinedTrackPanelContentType(CombinedTrackPanelNullContentType, options)
    ) { index -> content(this, index) }
}

/** Lists the supported tracks of [type] from [tracks], marking the selected ones. */
private fun trackOptions(tracks: Tracks, type: Int): List<TrackOption> =
    tracks.groups.withIndex()
        .filter { it.value.type == type }
        .flatMap { (groupIndex, group) ->
            (0 until group.length).filter { group.isTrackSupported(it) }.map { Triple(groupIndex, group, it) }
        }
        .mapIndexed { number, (groupIndex, group, trackIndex) ->
            TrackOption(
                key = "$type-$groupIndex-$trackIndex",
                label = trackLabel(group.getTrackFormat(trackIndex), type, number + 1),
                isSelected = group.isTrackSelected(trackIndex),
                trackType = type,
                group = group,
                trackIndex = trackIndex
            )
        }

/**
 * number is the track's 1-based position among the supported tracks of its type across all groups,
 * as counted in trackOptions.
 */
private fun trackLabel(format: Format, type: Int, number: Int): String {
    // Blank and undetermined tags are dropped; a known tag becomes its display name in the device
    // language, and a tag with no display name is kept as written.
    val language = format.language
        ?.takeIf { it.isNotBlank() && it != C.LANGUAGE_UNDETERMINED }
        ?.let { Locale.forLanguageTag(it).displayLanguage.ifBlank { it } }
    // Precedence is the format's label, then the language name, then a numbered name: a second
    // audio track with neither gives "Audio 2".
    return format.label ?: language ?: if (type == C.TRACK_TYPE_AUDIO) "Audio $number" else "Subtitle $number"
}

/** Applies a pick: an override for a track, or disabling text for the "Off" row. */
private fun selectTrack(player: ExoPlayer, option: TrackOption) {
    val group = option.group
    // A null group can only be the subtitle Off row.
    player.trackSelectionParameters = if (group == null) {
        // Disabling the type leaves existing overrides in place.
        player.trackSelectionParameters.buildUpon()
            .setTrackTypeDisabled(option.trackType, true)
            .build()
    } else {
        // The type is re-enabled in case Off was picked before; setOverrideForType replaces any
        // earlier override for this track type.
        player.trackSelectionParameters.buildUpon()
            .setTrackTypeDisabled(option.trackType, false)
            .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, option.trackIndex))
            .build()
    }
}

/** "start – stop" in the system time format, or null when either end is unknown. */
private fun programmeTimeRange(startAt: Long?, stopAt: Long?): String? =
    if (startAt == null || stopAt == null) null
    else "${formatEpgTime(startAt, EpgTimeFormat.System)} – ${formatEpgTime(stopAt, EpgTimeFormat.System)}"

/**
 * Builds the screen's own player: buffer durations from [bufferDuration], the byte target from
 * [bufferSize], and software decoders first when hardware decoding is off.
 */
@androidx.annotation.OptIn(UnstableApi::class)
private fun buildExoPlayer(
    context: Context,
    bufferDuration: BufferDuration,
    bufferSize: BufferSize,
    hardwareDecoderEnabled: Boolean
): ExoPlayer {
    // For example, 10 seconds gives a 10,000ms minimum buffer and a 20,000ms maximum.
    val bufferMs = bufferDuration.seconds * 1000
    // setBufferDurationsMs requires both start thresholds to be no larger than the minimum buffer,
    // and minOf keeps that true for short buffer settings.
    val loadControl = DefaultLoadControl.Builder()
        .setBufferDurationsMs(
            bufferMs,
            bufferMs * 2,
            minOf(DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_MS, bufferMs),
            minOf(DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS, bufferMs)
        )
        .setTargetBufferBytes(bufferSize.megabytes * 1024 * 1024)
        .build()
    // With decoder fallback on, the player can move to the next decoder in the list if one fails
    // to initialise.
    val renderersFactory = DefaultRenderersFactory(context).setEnableDecoderFallback(true)
    if (!hardwareDecoderEnabled) {
        // Sorting descending on softwareOnly puts software decoders before hardware ones, and the
        // stable sort keeps the default order within each group.
        renderersFactory.setMediaCodecSelector { mimeType, secure, tunneling ->
            MediaCodecSelector.DEFAULT.getDecoderInfos(mimeType, secure, tunneling)
                .sortedByDescending { it.softwareOnly }
        }
    }
    // Only the renderers factory and load control differ from a default ExoPlayer.
    return ExoPlayer.Builder(context, renderersFactory)
        .setLoadControl(loadControl)
        .build()
}
