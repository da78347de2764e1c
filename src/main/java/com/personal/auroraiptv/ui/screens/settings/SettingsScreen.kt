/*
 * Draws the settings screen as two panes: a tab list of every SettingsSection on the left, and on
 * the right the rows of the selected section, all read from SettingsViewModel.uiState. Most row
 * changes go straight to view-model setters, usually through callback objects remembered per view
 * model. Enum and language rows instead hand an OptionDialogSpec to SettingsScreen, which keeps
 * the one open option list in local state and shows OptionListDialog until a pick or a dismissal
 * clears it. The PIN gate, PIN dialog, clear-data confirmation and snackbar are each driven by a
 * flag or message in the UI state, not by local state. optionLabel turns any setting value into
 * display text and also supplies the option list's item keys.
 */
package com.personal.auroraiptv.ui.screens.settings

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.personal.auroraiptv.BuildConfig
import com.personal.auroraiptv.data.models.AccentColor
import com.personal.auroraiptv.data.models.BufferDuration
import com.personal.auroraiptv.data.models.BufferSize
import com.personal.auroraiptv.data.models.CardCornerRadius
import com.personal.auroraiptv.data.models.ChannelSortOrder
import com.personal.auroraiptv.data.models.EpgRefreshInterval
import com.personal.auroraiptv.data.models.EpgTimeFormat
import com.personal.auroraiptv.data.models.MaxChannels
import com.personal.auroraiptv.data.models.SettingsSection
import com.personal.auroraiptv.data.models.SettingsUiState
import com.personal.auroraiptv.data.models.StartScreen
import com.personal.auroraiptv.data.models.StreamFormat
import com.personal.auroraiptv.data.models.UiScale
import com.personal.auroraiptv.ui.theme.focusGlow
import com.personal.auroraiptv.ui.theme.scaled
import com.personal.auroraiptv.viewmodel.SettingsViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Short alias for the holder of the fixed composable lambdas used below as button labels, titles
 * and the back icon.
 */
private typealias Singletons = ComposableSingletonsSettingsScreen

/** Shown in About; the manifest's versionName. */
private const val APP_VERSION = BuildConfig.VERSION_NAME

/**
 * Background of every dialog panel here: the option list, the PIN dialog, the PIN gate card and
 * the clear-data dialog.
 */
private val PanelColor = Color(0xFF11151F)
/**
 * Fill of an unfocused row in settingRowSurface; a focused row swaps it for a translucent white.
 */
private val RowColor = Color(0xFF161B26)

/** "" is no preference (the stream's default track). */
private val AudioLanguages = listOf("", "en", "fr", "de", "es", "it", "pt", "ar")

/** "Off" is the exact string buildTrackSelectionParameters treats as no subtitles. */
private val SubtitleLanguages = listOf("Off", "en", "fr", "de", "es", "it", "pt", "ar")

// ── Helpers used by the option and color pieces ──────────────────────────────

/** Runs [action] on key-up of D-pad center, Enter or NumPad Enter, and consumes that key-up. */
internal fun Modifier.onSelectKey(action: () -> Unit): Modifier = onKeyEvent { event ->
    val isSelect = event.key == Key.DirectionCenter || event.key == Key.Enter || event.key == Key.NumPadEnter
    // Only key-up fires the action. Key-down and all other keys return false, so they stay
    // unconsumed and other handlers and focus movement still see them.
    if (isSelect && event.type == KeyEventType.KeyUp) {
        action()
        true
    } else {
        false
    }
}

/**
 * Reads the focus flag that setOptionFocused writes. The caller owns the MutableState.
 */
internal fun isOptionFocused(state: MutableState<Boolean>): Boolean = state.value

/**
 * Writes the focus flag that isOptionFocused reads back.
 */
internal fun setOptionFocused(state: MutableState<Boolean>, focused: Boolean) {
    state.value = focused
}

/**
 * Same write as setOptionFocused, but for a colour swatch's own state.
 */
internal fun setColorFocused(state: MutableState<Boolean>, focused: Boolean) {
    state.value = focused
}

/**
 * Readable label for a setting value: enum names split into words ("Provider order"), values with
 * their unit ("10 s", "4 MB", "24 hours", "80 channels"), languages by name ("English (en)").
 */
internal fun optionLabel(option: Any?): String = when (option) {
    // The null branch is needed because the parameter is Any?. The when tests the specific types
    // first, so their custom labels win over the generic Enum and String branches.
    null -> "None"
    is SettingsSection -> when (option) {
        // Without this branch, words("Epg") would return "Epg" unchanged, because a single word is
        // kept as it is.
        SettingsSection.Epg -> "EPG"
        else -> words(option.name)
    }
    is BufferDuration -> "${option.seconds} s"
    is BufferSize -> "${option.megabytes} MB"
    is EpgRefreshInterval -> "${option.hours} hours"
    is MaxChannels -> option.limit?.let { "$it channels" } ?: "All"
    is EpgTimeFormat -> when (option) {
        // Each EpgTimeFormat value has its own label, so the when on it is exhaustive and needs no
        // else.
        EpgTimeFormat.System -> "System default"
        EpgTimeFormat.H12 -> "12-hour"
        EpgTimeFormat.H24 -> "24-hour"
    }
    is StartScreen -> when (option) {
        // words("LiveTv") would give "Live tv", so these two entries are spelled out. Every other
        // StartScreen entry goes through words.
        StartScreen.LiveTv -> "Live TV"
        StartScreen.TvShows -> "TV shows"
        else -> words(option.name)
    }
    is String -> languageLabel(option)
    is Enum<*> -> words(option.name)
    else -> option.toString()
}

/** "FavouritesFirst" -> "Favourites first"; all-caps names such as "HLS" stay as they are. */
private fun words(name: String): String =
    name.split(Regex("(?<=[a-z])(?=[A-Z])")).mapIndexed { i, word ->
        if (i == 0 || word.all { it.isUpperCase() }) word else word.lowercase()
    }.joinToString(" ")

/**
 * Every String option is treated as a language code here. Example: "" gives "Default", "Off" gives
 * "Off", and "fr" gives "French (fr)".
 */
private fun languageLabel(code: String): String {
    // Blank is the "" entry of AudioLanguages, meaning the stream's default track. Whitespace-only
    // codes land here too.
    if (code.isBlank()) return "Default"
    // Must come before the Locale lookup so the subtitle sentinel is shown as typed.
    if (code == "Off") return "Off"
    // The name is always in English, whatever the device locale, so labels stay stable across
    // locales.
    val name = Locale.forLanguageTag(code).getDisplayLanguage(Locale.ENGLISH)
    // If the lookup gives nothing useful, either blank or the code echoed back, the bare code is
    // shown instead of "xx (xx)".
    return if (name.isBlank() || name.equals(code, ignoreCase = true)) code else "$name ($code)"
}

/**
 * Takes epoch milliseconds and formats them as day, short month and year in the device locale.
 * AccountSection passes "Unknown" when the account info itself is null, so "Never" appears only
 * when the info exists but has no expiry.
 */
private fun expiryLabel(expiresAtMs: Long?): String =
    expiresAtMs?.let { SimpleDateFormat("d MMM yyyy", Locale.getDefault()).format(Date(it)) } ?: "Never"

/** The open option list: its title, choices, the current value and what picking one does. */
private class OptionDialogSpec(
    val title: String,
    val options: List<Any?>,
    val selected: Any?,
    val onSelect: (Any?) -> Unit,
    /** Languages also take a typed code, with Cancel/OK. */
    val customEntry: Boolean,
)

/**
 * The spec erases T so one state variable can hold any kind of list. The custom-entry OK button
 * sends a String through this cast, so customEntry is set only on the two String-typed language
 * rows.
 */
@Suppress("UNCHECKED_CAST")
private fun <T> optionDialog(
    title: String,
    options: List<T>,
    selected: T,
    onSelect: (T) -> Unit,
    customEntry: Boolean = false,
) = OptionDialogSpec(title, options, selected, { onSelect(it as T) }, customEntry)

// ── Screen ───────────────────────────────────────────────────────────────────

/**
 * Settings: a section list on the left and the selected section's rows on the right. Enum rows open
 * an option list, booleans toggle in place. While the PIN gate is up nothing else is shown.
 */
@Composable
fun SettingsScreen(
    viewModel: SettingsViewModel,
    onBack: () -> Unit,
    onLogout: () -> Unit,
    onCategoriesChanged: () -> Unit,
    isRefreshingEpg: Boolean,
    onOpenCustomerCenter: (() -> Unit)?,
    isProUser: Boolean,
    onOpenPaywall: () -> Unit,
) {
    // Collecting with the lifecycle stops updates while the screen is not at least started. Every
    // flag used below comes from this one state object.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // Only one option list can be open at a time. Opening another spec replaces this value; it is
    // cleared on dismiss or after a pick.
    var shownOptionDialog by remember { mutableStateOf<OptionDialogSpec?>(null) }
    // Sections call this to open a list rather than owning dialog state, so the dialog is drawn
    // once, outside the Box.
    val openOptions: (OptionDialogSpec) -> Unit = { shownOptionDialog = it }

    Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        // The gate replaces both panes entirely. The snackbar and the dialogs below are outside
        // this branch, so they can still appear over the gate.
        if (state.pinGateVisible) {
            PinGate(error = state.pinError, onVerify = { viewModel.verifyPin(it) }, onCancel = onBack)
        } else {
            // The outer padding is scaled with the UI scale, while most inner paddings in this
            // file are fixed dp.
            Row(Modifier.fillMaxSize().padding(24.dp.scaled)) {
                // Selecting a tab only informs the view model. The right pane follows once
                // state.selectedSection changes.
                SectionList(selected = state.selectedSection, onSelect = viewModel::selectSection, onBack = onBack)
                // A fresh scroll position per section.
                val scroll = remember(state.selectedSection) { ScrollState(0) }
                // The 72 dp bottom padding lets the last row scroll clear of the snackbar, which
                // is drawn bottom-centre over this column.
                Column(
                    Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .verticalScroll(scroll)
                        .padding(start = 24.dp.scaled, bottom = 72.dp)
                ) {
                    // The heading uses the same label as the tab, so Epg shows as "EPG" in both
                    // places.
                    Text(
                        text = optionLabel(state.selectedSection),
                        style = MaterialTheme.typography.headlineSmall,
                        color = Color.White,
                        modifier = Modifier.padding(bottom = 12.dp)
                    )
                    // SectionList shows every SettingsSection entry as a tab, so each entry needs
                    // a branch here to have any content.
                    when (state.selectedSection) {
                        // Only Appearance and About receive the Pro flag and the paywall hook.
                        SettingsSection.Appearance ->
                            AppearanceSection(state, viewModel, isProUser, onOpenPaywall, openOptions)
                        // Playback, Epg and Content get openOptions because they contain
                        // OptionRows. Account, ParentalControls and About open no option list.
                        SettingsSection.Playback -> PlaybackSection(state, viewModel, openOptions)
                        // isRefreshingEpg comes from the caller, not from the settings state.
                        SettingsSection.Epg -> EpgSection(state, viewModel, isRefreshingEpg, openOptions)
                        // onCategoriesChanged is passed only to Content, whose sort, adult and cap
                        // rows change the guide's channel set.
                        SettingsSection.Content -> ContentSection(state, viewModel, onCategoriesChanged, openOptions)
                        // Account receives onLogout both for its Log out row and, indirectly,
                        // through the clear-data flow below.
                        SettingsSection.Account -> AccountSection(state, viewModel, onLogout)
                        // The parental section only toggles the PIN and opens the PIN dialog; the
                        // gate itself is handled above.
                        SettingsSection.ParentalControls -> ParentalSection(state, viewModel)
                        // onOpenCustomerCenter may be null, and AboutSection then omits the
                        // Customer center row.
                        SettingsSection.About ->
                            AboutSection(state, viewModel, onOpenCustomerCenter, isProUser, onOpenPaywall)
                    }
                }
            }
        }
        // Drawn last in the Box, so it sits above the panes and the gate. It stays until
        // dismissSnackbar clears the message in state.
        state.snackbarMessage?.let { message ->
            SettingsSnackbar(message, viewModel::dismissSnackbar, Modifier.align(Alignment.BottomCenter))
        }
    }

    // Clearing the local spec is the only way the list closes; a pick closes it too, via onDismiss
    // inside OptionListDialog.
    shownOptionDialog?.let { spec -> OptionListDialog(spec, onDismiss = { shownOptionDialog = null }) }
    // PinDialog and PinGate both read state.pinError, so one error string serves whichever of them
    // is showing.
    if (state.pinDialogVisible) {
        PinDialog(
            error = state.pinError,
            onSave = { pin, confirm -> viewModel.validateAndSetPin(pin, confirm) },
            onDismiss = viewModel::dismissPinDialog
        )
    }
    // Shown only while the state flag is set. Confirming passes onLogout as the completion
    // callback, and cancelling goes back to the view model.
    if (state.confirmClearDataVisible) {
        // Clearing empties the cached catalogue, so the user signs in again to reload it.
        ClearDataDialog(
            onConfirm = { viewModel.confirmClearData { onLogout() } },
            onDismiss = viewModel::dismissClearDataConfirmation
        )
    }
}

/**
 * Keeps its own scroll state, separate from the right pane's per-section ScrollState.
 */
@Composable
private fun SectionList(selected: SettingsSection, onSelect: (SettingsSection) -> Unit, onBack: () -> Unit) {
    // The width is scaled like the outer padding, so the tab column grows with the UI scale.
    Column(Modifier.width(200.dp.scaled).fillMaxHeight().verticalScroll(rememberScrollState())) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(bottom = 12.dp)) {
            // Back here and Cancel on the PIN gate both call the same onBack.
            IconButton(onClick = onBack, content = Singletons.backIcon)
            Text("Settings", style = MaterialTheme.typography.titleLarge, color = Color.White)
        }
        // The tab order is the declaration order of SettingsSection, and each label comes from
        // optionLabel's SettingsSection branch.
        SettingsSection.entries.forEach { section ->
            SectionTab(optionLabel(section), section == selected) { onSelect(section) }
        }
    }
}

/**
 * The tab's focus look and its selection look are independent. Only selection comes from the
 * caller.
 */
@Composable
private fun SectionTab(label: String, selected: Boolean, onClick: () -> Unit) {
    // Read once per composition, so a theme accent change recolours selected tabs.
    val accent = MaterialTheme.colorScheme.primary
    // Local focus flag, set by onFocusChanged below and used for both text alpha and background.
    var focused by remember { mutableStateOf(false) }
    // The same shape is used for the clip and therefore for the highlight.
    val shape = RoundedCornerShape(10.dp)
    // The outer vertical padding sits before clip and background, leaving a gap between
    // highlights. The inner padding comes after selectable, so the whole padded area is clickable
    // and highlighted.
    Text(
        text = label,
        color = if (selected) accent else Color.White.copy(alpha = if (focused) 1f else 0.75f),
        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp)
            .onFocusChanged { focused = it.isFocused }
            .clip(shape)
            .background(
                when {
                    // Focus wins over selection. A focused, selected tab shows the white focus
                    // fill, while its text stays accent-coloured.
                    focused -> Color.White.copy(alpha = 0.10f)
                    // An unfocused, selected tab gets a faint accent fill; an unfocused,
                    // unselected tab is transparent.
                    selected -> accent.copy(alpha = 0.14f)
                    else -> Color.Transparent
                }
            )
            .selectable(selected = selected, role = Role.Tab, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp)
    )
}

// ── Sections ─────────────────────────────────────────────────────────────────

@Composable
private fun AppearanceSection(
    state: SettingsUiState,
    viewModel: SettingsViewModel,
    isProUser: Boolean,
    onOpenPaywall: () -> Unit,
    open: (OptionDialogSpec) -> Unit,
) {
    // Each setter object is remembered per view model, so its identity stays the same across
    // recompositions. AccentColorPicker keys its remembered item content on onColorSelected, so a
    // new object on each recomposition would rebuild that content every time.
    val setAccent = remember(viewModel) { AppearanceSectionSetAccentColor(viewModel) }
    val setScale = remember(viewModel) { AppearanceSectionSetUiScale(viewModel) }
    val setLogos = remember(viewModel) { AppearanceSectionSetShowChannelLogos(viewModel) }
    val setDescriptions = remember(viewModel) { AppearanceSectionSetShowProgrammeDescriptions(viewModel) }
    val setCorners = remember(viewModel) { AppearanceSectionSetCardCornerRadius(viewModel) }
    val setAnimations = remember(viewModel) { AppearanceSectionSetAnimationsEnabled(viewModel) }

    // The swatches and the option list opened from the row both apply a colour through the same
    // setAccent.
    AccentColorPicker(state.accentColor, isProUser, onOpenPaywall, setAccent) {
        open(optionDialog("Accent colour", AccentColor.entries, state.accentColor, setAccent))
    }
    // Each OptionRow shows optionLabel of the current value and opens a list of every entry of its
    // enum.
    OptionRow("UI scale", state.uiScale, UiScale.entries, setScale, open)
    ToggleRow("Show channel logos", state.showChannelLogos, setLogos)
    ToggleRow("Show programme descriptions", state.showProgrammeDescriptions, setDescriptions)
    OptionRow("Card corner radius", state.cardCornerRadius, CardCornerRadius.entries, setCorners, open)
    ToggleRow("Animations", state.animationsEnabled, setAnimations)
}

/**
 * All eight setters are remembered per view model, like those in AppearanceSection.
 */
@Composable
private fun PlaybackSection(state: SettingsUiState, viewModel: SettingsViewModel, open: (OptionDialogSpec) -> Unit) {
    val setFormat = remember(viewModel) { SetStreamFormatReference(viewModel) }
    val setDuration = remember(viewModel) { SetBufferDurationReference(viewModel) }
    val setSize = remember(viewModel) { SetBufferSizeReference(viewModel) }
    val setHardware = remember(viewModel) { SetHardwareDecodingReference(viewModel) }
    val setAudio = remember(viewModel) { SetAudioLanguageReference(viewModel) }
    val setSubtitles = remember(viewModel) { SetSubtitleLanguageReference(viewModel) }
    val setAutoPlay = remember(viewModel) { SetAutoPlayReference(viewModel) }
    val setKeepAwake = remember(viewModel) { SetKeepScreenAwakeReference(viewModel) }

    // StreamFormat has no branch of its own in optionLabel, so its labels come from words on the
    // enum names.
    OptionRow("Stream format", state.streamFormat, StreamFormat.entries, setFormat, open)
    OptionRow("Buffer duration", state.bufferDuration, BufferDuration.entries, setDuration, open)
    OptionRow("Buffer size", state.bufferSize, BufferSize.entries, setSize, open)
    ToggleRow("Hardware decoding", state.hardwareDecoding, setHardware)
    // withCurrent adds a typed code the fixed list lacks. With audioLanguage "nl", the list gets
    // nine entries, "nl" last, and shows as selected.
    OptionRow(
        "Audio language", state.audioLanguage, withCurrent(AudioLanguages, state.audioLanguage),
        setAudio, open, customEntry = true
    )
    // The subtitle list starts with "Off", while the audio list starts with "", so the two rows
    // have different "no choice" values.
    OptionRow(
        "Subtitle language", state.subtitleLanguage, withCurrent(SubtitleLanguages, state.subtitleLanguage),
        setSubtitles, open, customEntry = true
    )
    // The description lines appear under the label in dimmer text.
    ToggleRow("Auto-play", state.autoPlay, setAutoPlay, "Start playback as soon as a stream is ready")
    ToggleRow("Keep screen awake", state.keepScreenAwake, setKeepAwake, "Stop the screen from sleeping during playback")
}

/**
 * A mix of option rows, a toggle, two steppers and an action row. isRefreshingEpg only adds a
 * status line at the end.
 */
@Composable
private fun EpgSection(
    state: SettingsUiState,
    viewModel: SettingsViewModel,
    isRefreshingEpg: Boolean,
    open: (OptionDialogSpec) -> Unit,
) {
    val setInterval = remember(viewModel) { EpgSectionSetEpgRefreshInterval(viewModel) }
    val setTimeFormat = remember(viewModel) { SetEpgTimeFormatReference(viewModel) }
    val setProgressBar = remember(viewModel) { SetShowEpgProgressBarReference(viewModel) }
    val setPastDays = remember(viewModel) { SetEpgPastDaysReference(viewModel) }
    // Clearing runs straight from the row, with no confirmation dialog.
    val clearCache = remember(viewModel) { ClearEpgCacheReference(viewModel) }

    OptionRow("EPG refresh interval", state.epgRefreshInterval, EpgRefreshInterval.entries, setInterval, open)
    OptionRow("Time format", state.epgTimeFormat, EpgTimeFormat.entries, setTimeFormat, open)
    ToggleRow("Show progress bar", state.showEpgProgressBar, setProgressBar)
    // Past days may go down to 0 but no higher than 3; the stepper disables its buttons at the
    // ends.
    StepperRow("EPG past days", state.epgPastDays, 0, 3, setPastDays)
    // Future days run from 1 to 7, so at least one day ahead is always requested. The setter is
    // passed as a plain method reference.
    StepperRow("EPG future days", state.epgFutureDays, 1, 7, viewModel::setEpgFutureDays)
    // The description makes the row two lines; with no value given, nothing shows on the right.
    SettingRow("Clear EPG cache", description = "Delete the downloaded guide data", onClick = clearCache)
    // Appears only while the caller reports a refresh, under the rows.
    if (isRefreshingEpg) {
        Text(
            "Refreshing EPG…",
            color = MaterialTheme.colorScheme.primary,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
        )
    }
}

/**
 * Three of the four rows also tell the caller, through onCategoriesChanged, that the guide's
 * categories or channels changed.
 */
@Composable
private fun ContentSection(
    state: SettingsUiState,
    viewModel: SettingsViewModel,
    onCategoriesChanged: () -> Unit,
    open: (OptionDialogSpec) -> Unit,
) {
    // Only these three setters are remembered; the start screen and sort order use a method
    // reference and an inline lambda.
    val setHideAdult = remember(viewModel) { ContentSectionSetHideAdultCategories(viewModel) }
    val setMaxChannels = remember(viewModel) { ContentSectionSetMaxChannelsInGuide(viewModel) }
    val setContinue = remember(viewModel) { ContentSectionSetShowContinueWatching(viewModel) }

    // The start screen does not affect the guide's categories, so it calls no onCategoriesChanged.
    OptionRow("Default start screen", state.defaultStartScreen, StartScreen.entries, viewModel::setDefaultStartScreen, open)
    // Sort order, adult filter and channel cap change the guide's categories and channels.
    OptionRow("Channel sort order", state.channelSortOrder, ChannelSortOrder.entries, { order: ChannelSortOrder ->
        viewModel.setChannelSortOrder(order)
        // Called right after the value is handed to the view model, on every pick, even if the
        // same order is chosen again.
        onCategoriesChanged()
    }, open)
    ToggleRow("Hide adult categories", state.hideAdultCategories, { hide ->
        setHideAdult(hide)
        // Fires on both toggling on and toggling off.
        onCategoriesChanged()
    })
    OptionRow("Max channels in guide", state.maxChannelsInGuide, MaxChannels.entries, { max: MaxChannels ->
        setMaxChannels(max)
        // MaxChannels labels come from optionLabel: a numeric limit gives "N channels", and a null
        // limit gives "All".
        onCategoriesChanged()
    }, open)
    ToggleRow("Show continue watching", state.showContinueWatching, setContinue, "Show the Continue watching row on the home screen")
}

/**
 * Read-only account rows first, then actions. Only Refresh, Log out and Clear all data are
 * clickable.
 */
@Composable
private fun AccountSection(state: SettingsUiState, viewModel: SettingsViewModel, onLogout: () -> Unit) {
    // Both actions are remembered per view model; onLogout is used as passed.
    val refresh = remember(viewModel) { AccountSectionRefreshAccountInfo(viewModel) }
    val showClearData = remember(viewModel) { AccountSectionShowClearDataConfirmation(viewModel) }
    // Account info may be absent, for example before any refresh, and every row that reads it has
    // a fallback.
    val info = state.accountInfo

    SettingRow("Status", info?.status ?: "Unknown")
    // "Unknown" covers missing info; expiryLabel's "Never" covers info with no expiry date.
    SettingRow("Expires", if (info == null) "Unknown" else expiryLabel(info.expiresAt))
    // Blank values show a dash instead of an empty value column.
    SettingRow("Server", state.serverUrl.ifBlank { "—" })
    SettingRow("Username", state.username.ifBlank { "—" })
    // The row stays clickable while refreshing; the value only changes its text, and any
    // accountError shows in red under the label.
    SettingRow(
        "Refresh account info",
        value = if (state.accountRefreshing) "Refreshing…" else null,
        error = state.accountError,
        onClick = refresh
    )
    // A single info row built from three counts from state, for example "120 channels · 40 movies
    // · 12 series".
    SettingRow(
        "Cached content",
        "${state.cachedChannelCount} channels · ${state.cachedVodCount} movies · ${state.cachedSeriesCount} series"
    )
    // Logs out directly, with no confirmation, unlike Clear all data below.
    SettingRow("Log out", onClick = onLogout)
    // Only opens the confirmation; clearing runs only from ClearDataDialog's confirm button in
    // SettingsScreen.
    SettingRow(
        "Clear all data",
        description = "Remove cached channels, movies, series, guide data and watch history",
        onClick = showClearData
    )
}

/**
 * Two rows: the on/off switch and a button that opens PinDialog through the view model.
 */
@Composable
private fun ParentalSection(state: SettingsUiState, viewModel: SettingsViewModel) {
    val setEnabled = remember(viewModel) { SetParentalPinEnabledReference(viewModel) }
    val showPinDialog = remember(viewModel) { ShowPinDialogReference(viewModel) }

    // The toggle only passes the new value to the view model; any PIN prompt on enabling is up to
    // it.
    ToggleRow("Parental PIN", state.parentalPinEnabled, setEnabled, "Ask for a 4-digit PIN when settings are opened")
    // Disabling erases the stored PIN, so an enabled flag means a PIN exists.
    SettingRow(if (state.parentalPinEnabled) "Change PIN" else "Set PIN", onClick = showPinDialog)
}

/**
 * Version, Pro status, an optional customer-center link and diagnostics export.
 */
@Composable
private fun AboutSection(
    state: SettingsUiState,
    viewModel: SettingsViewModel,
    onOpenCustomerCenter: (() -> Unit)?,
    isProUser: Boolean,
    onOpenPaywall: () -> Unit,
) {
    // Remembered per view model like the other section actions.
    val export = remember(viewModel) { AboutSectionExportDiagnostics(viewModel) }

    // Read-only and focusable only, since it has no onClick.
    SettingRow("Version", APP_VERSION)
    // Non-Pro users get the paywall from here; Pro users only see their status.
    SettingRow("Aurora Pro", if (isProUser) "Active" else "Upgrade", onClick = if (isProUser) null else onOpenPaywall)
    // The row exists only when the caller supplies the callback.
    if (onOpenCustomerCenter != null) {
        SettingRow("Customer center", description = "Manage your Aurora Pro subscription", onClick = onOpenCustomerCenter)
    }
    // The value appears only after state reports an export; until then the row shows just its
    // description.
    SettingRow(
        "Export diagnostics",
        value = if (state.diagnosticsExported) "Saved to Downloads" else null,
        description = "Save a diagnostics report to Downloads",
        onClick = export
    )
}

/**
 * Equality is by equals, so a current value already in the list adds nothing. A value missing from
 * it is appended once, at the end, so the list never holds a duplicate of it.
 */
private fun <T> withCurrent(options: List<T>, current: T): List<T> =
    if (current in options) options else options + current

// ── Rows ─────────────────────────────────────────────────────────────────────

/** Shared row look: dark fill, accent border and glow while focused. */
@Composable
private fun Modifier.settingRowSurface(focused: Boolean): Modifier {
    // Every row style here comes from this modifier, so focus looks the same across setting,
    // toggle and stepper rows.
    val accent = MaterialTheme.colorScheme.primary
    // The same rounded shape is used for the glow, clip and border, so they line up.
    val shape = RoundedCornerShape(12.dp)
    // Order matters. The outer vertical padding keeps rows apart, and focusGlow comes before clip
    // so whatever it draws is not cut off by the row's clip. The border is 0 dp and transparent
    // while unfocused.
    return this
        .fillMaxWidth()
        .padding(vertical = 4.dp)
        .focusGlow(focused, accent, shape, elevation = 12.dp, intensity = 0.6f)
        .clip(shape)
        .background(if (focused) Color.White.copy(alpha = 0.10f) else RowColor)
        .border(if (focused) 1.dp else 0.dp, if (focused) accent else Color.Transparent, shape)
}

/** A label with an optional value; clickable when [onClick] is given, otherwise only focusable. */
@Composable
private fun SettingRow(
    label: String,
    value: String? = null,
    description: String? = null,
    error: String? = null,
    onClick: (() -> Unit)? = null,
) {
    // Set by onFocusChanged, which comes before the clickable or focusable node, so it sees that
    // node's focus.
    var focused by remember { mutableStateOf(false) }
    // Rows with no action stay focusable, so D-pad navigation can still land on read-only rows
    // such as Version.
    val interaction = if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier.focusable()
    // The horizontal padding is fixed while the vertical padding follows the UI scale, so scaling
    // makes rows taller, not wider-inset.
    Row(
        modifier = Modifier
            .onFocusChanged { focused = it.isFocused }
            .settingRowSurface(focused)
            .then(interaction)
            .padding(horizontal = 16.dp, vertical = 12.dp.scaled),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weighted column takes the free width, pushing the value to the right edge.
        Column(Modifier.weight(1f)) {
            Text(label, color = Color.White, style = MaterialTheme.typography.bodyLarge)
            if (description != null) {
                Text(description, color = Color.White.copy(alpha = 0.55f), style = MaterialTheme.typography.bodySmall)
            }
            // An error shows in addition to the description, under it.
            if (error != null) {
                Text(error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
        }
        // The value is drawn in the accent colour, like selected tabs.
        if (value != null) {
            Text(
                value,
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(start = 12.dp)
            )
        }
    }
}

/** A boolean setting: the whole row toggles; the switch only shows the value. */
@Composable
private fun ToggleRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit, description: String? = null) {
    // Focus is tracked the same way as in SettingRow.
    var focused by remember { mutableStateOf(false) }
    val accent = MaterialTheme.colorScheme.primary
    // toggleable calls onCheckedChange with the negated value, so every click or select flips the
    // setting once.
    Row(
        modifier = Modifier
            .onFocusChanged { focused = it.isFocused }
            .settingRowSurface(focused)
            .toggleable(value = checked, role = Role.Switch, onValueChange = onCheckedChange)
            .padding(horizontal = 16.dp, vertical = 8.dp.scaled),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            Text(label, color = Color.White, style = MaterialTheme.typography.bodyLarge)
            if (description != null) {
                Text(description, color = Color.White.copy(alpha = 0.55f), style = MaterialTheme.typography.bodySmall)
            }
        }
        // With onCheckedChange null the Switch takes no input itself, so the row's toggleable is
        // the only click target and a click is not handled twice.
        Switch(
            checked = checked,
            onCheckedChange = null,
            colors = SwitchDefaults.colors(checkedTrackColor = accent, checkedThumbColor = Color.White)
        )
    }
}

/** An enum (or language) setting showing its current value; clicking opens the option list. */
@Composable
private fun <T> OptionRow(
    label: String,
    current: T,
    options: List<T>,
    onSelect: (T) -> Unit,
    open: (OptionDialogSpec) -> Unit,
    customEntry: Boolean = false,
) {
    // The row label doubles as the dialog title. The dialog is built when clicked, capturing the
    // current value at that moment.
    SettingRow(label, optionLabel(current)) { open(optionDialog(label, options, current, onSelect, customEntry)) }
}

/** A day count with -/+ buttons, kept within [min]..[max]. */
@Composable
private fun StepperRow(label: String, value: Int, min: Int, max: Int, onChange: (Int) -> Unit) {
    // The surface is always drawn unfocused, because focus lands on the two buttons, not on the
    // row.
    Row(
        modifier = Modifier.settingRowSurface(false).padding(horizontal = 16.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, color = Color.White, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.weight(1f))
        // Disabled at the minimum, so clicks can never send a value below min. With past days at
        // 0, minus is off and plus sends 1.
        StepButton("−", "Decrease $label", value > min) { onChange(value - 1) }
        // Only 1 is singular; 0 shows "0 days".
        Text(
            if (value == 1) "1 day" else "$value days",
            color = MaterialTheme.colorScheme.primary,
            modifier = Modifier.padding(horizontal = 12.dp)
        )
        // Disabled at the maximum; with future days at 7, plus is off.
        StepButton("+", "Increase $label", value < max) { onChange(value + 1) }
    }
}

/**
 * A round button with no padding, labelled by its symbol.
 */
@Composable
private fun StepButton(symbol: String, description: String, enabled: Boolean, onClick: () -> Unit) {
    OutlinedButton(
        onClick = onClick,
        enabled = enabled,
        shape = CircleShape,
        contentPadding = PaddingValues(0.dp),
        modifier = Modifier.size(40.dp).semantics { contentDescription = description }
    ) {
        // The symbol dims when disabled, on top of the button's own disabled look.
        Text(symbol, color = if (enabled) Color.White else Color.White.copy(alpha = 0.3f))
    }
}

/**
 * Accent colour: the row opens the option list; below it the swatches pick directly. No colour is
 * Pro-only here, so the paywall hook only passes through.
 */
@Composable
private fun AccentColorPicker(
    current: AccentColor,
    isProUser: Boolean,
    onOpenPaywall: () -> Unit,
    onColorSelected: (AccentColor) -> Unit,
    onOpenList: () -> Unit,
) {
    // Remembered once; the entry list does not change while composed.
    val colors = remember { AccentColor.entries.toList() }
    // Rebuilt whenever the current colour, Pro flag or either callback changes, so the swatches
    // always reflect the current selection.
    val itemContent = remember(current, isProUser, onOpenPaywall, onColorSelected) {
        SettingColorPickerRowItemContent(colors, current, false, isProUser, onOpenPaywall, onColorSelected)
    }
    // Items are keyed by enum name so each swatch keeps its identity.
    val colorKey = remember(colors) { ColorItemKey({ (it as AccentColor).name }, colors) }
    // Pairs the list with ColorItemsNullContentType, which returns null for every item.
    val colorType = remember(colors) { SettingColorPickerRowContentType(ColorItemsNullContentType, colors) }
    Column {
        // Clicking this row opens the full option list; the swatches below apply a colour
        // directly.
        SettingRow("Accent colour", optionLabel(current), onClick = onOpenList)
        LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // If colorKey returns null, the index is used as the key.
            items(count = colors.size, key = { colorKey(it) ?: it }, contentType = colorType) { index ->
                itemContent(this, index)
            }
        }
    }
}

// ── Dialogs and overlays ─────────────────────────────────────────────────────

@Composable
private fun OptionListDialog(spec: OptionDialogSpec, onDismiss: () -> Unit) {
    // The accent is read here so a theme change rebuilds the item content through its remember
    // key.
    val accent = MaterialTheme.colorScheme.primary
    // Picking an option applies it and closes the list.
    val onSelected: (Any?) -> Unit = remember(spec, onDismiss) {
        { option ->
            spec.onSelect(option)
            onDismiss()
        }
    }
    // Rebuilt when the spec, accent or pick handler changes.
    val itemContent = remember(spec, accent, onSelected) {
        OptionItemContent(spec.options, spec.selected, accent, onSelected)
    }
    // Keys are the option labels, and LazyColumn needs unique keys, so every option in a list
    // needs a distinct label. withCurrent keeps an appended code from repeating one already
    // listed.
    val optionKey = remember(spec) { OptionItemKey(::optionLabel, spec.options) }
    // Pairs the options with OptionItemsNullContentType, which returns null for every item.
    val optionType = remember(spec) { OptionItemContentType(OptionItemsNullContentType, spec.options) }
    // Pre-filled with the current String choice, except the "Off" sentinel. Subtitles "Off" and
    // audio "" start empty, audio "fr" starts as "fr", and non-String lists start empty. The
    // remember is keyed on spec, so opening a new list resets it.
    var code by remember(spec) { mutableStateOf((spec.selected as? String)?.takeIf { it != "Off" }.orEmpty()) }

    // Tapping outside or pressing back dismisses without applying anything.
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(16.dp), color = PanelColor) {
            Column(Modifier.widthIn(min = 280.dp, max = 420.dp).padding(20.dp)) {
                Text(
                    spec.title,
                    style = MaterialTheme.typography.titleMedium,
                    color = Color.White,
                    modifier = Modifier.padding(bottom = 12.dp)
                )
                // Long lists scroll within 360 dp instead of pushing the buttons off the dialog.
                LazyColumn(
                    modifier = Modifier.heightIn(max = 360.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    items(count = spec.options.size, key = { optionKey(it) ?: it }, contentType = optionType) { index ->
                        itemContent(this, index)
                    }
                }
                // Only the language rows get the text field and a Cancel/OK pair; other lists get
                // a lone Cancel.
                if (spec.customEntry) {
                    LanguageCodeField(code, { code = it }, "Other language code (e.g. en)")
                    Row(Modifier.align(Alignment.End)) {
                        TextButton(onClick = onDismiss, content = Singletons.languageCodeCancelLabel)
                        // OK goes through onSelected, so the trimmed code is applied and the list
                        // closes. A blank entry sends "", which on the audio row is the default
                        // choice.
                        TextButton(onClick = { onSelected(code.trim()) }, content = Singletons.languageCodeOkLabel)
                    }
                } else {
                    // Keeps a small gap between the list and Cancel when there is no text field.
                    Spacer(Modifier.size(8.dp))
                    TextButton(
                        onClick = onDismiss,
                        modifier = Modifier.align(Alignment.End),
                        content = Singletons.optionDialogCancelLabel
                    )
                }
            }
        }
    }
}

/**
 * Holds no state of its own; the text lives in OptionListDialog's code.
 */
@Composable
private fun LanguageCodeField(value: String, onValueChange: (String) -> Unit, label: String) {
    // Single line, so Enter does not insert a newline.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth().padding(top = 12.dp)
    )
}

/**
 * Nothing here limits the length or filters characters; every change reaches onValueChange as
 * typed.
 */
@Composable
private fun PinField(
    value: String,
    onValueChange: (String) -> Unit,
    label: @Composable () -> Unit,
    onDone: () -> Unit = {},
) {
    // Input is masked, with a number keyboard, and the keyboard's Done action runs onDone.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = label,
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        keyboardActions = KeyboardActions(onDone = { onDone() }),
        modifier = Modifier.fillMaxWidth()
    )
}

/**
 * Set or change the PIN: both entries go to validateAndSetPin, whose error shows here. A plain
 * Dialog rather than AlertDialog: text fields in AlertDialog's text slot never settle under
 * Robolectric.
 */
@Composable
private fun PinDialog(error: String?, onSave: (String, String) -> Unit, onDismiss: () -> Unit) {
    // Both entries start empty each time the dialog enters composition.
    var pin by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    // Dismissing only calls onDismiss; whether the dialog closes depends on
    // state.pinDialogVisible.
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(16.dp), color = PanelColor) {
            Column(
                Modifier.widthIn(min = 280.dp, max = 380.dp).padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                ProvideTextStyle(
                    MaterialTheme.typography.titleLarge.copy(color = Color.White),
                    content = Singletons.pinDialogTitle
                )
                // The new-PIN field has no Done action; only the confirm field submits.
                PinField(pin, { pin = it }, Singletons.newPinLabel)
                // Done on the confirm field submits, just like Save.
                PinField(confirm, { confirm = it }, Singletons.confirmNewPinLabel) { onSave(pin, confirm) }
                // The error comes from state, so it persists until the view model changes it.
                if (error != null) Text(error, color = MaterialTheme.colorScheme.error)
                Row(Modifier.align(Alignment.End)) {
                    TextButton(onClick = onDismiss, content = Singletons.pinDialogCancelLabel)
                    // Saving does not close the dialog here; it stays until state.pinDialogVisible
                    // turns false.
                    TextButton(onClick = { onSave(pin, confirm) }, content = Singletons.pinDialogSaveLabel)
                }
            }
        }
    }
}

/** Covers the whole screen until the stored PIN is entered; Cancel leaves settings. */
@Composable
private fun PinGate(error: String?, onVerify: (String) -> Unit, onCancel: () -> Unit) {
    // The typed PIN is kept across failed attempts, so the user edits it rather than starting
    // over.
    var pin by remember { mutableStateOf("") }
    // A dimmed full-screen box, with the entry card centred on it.
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.85f)), contentAlignment = Alignment.Center) {
        Surface(shape = RoundedCornerShape(16.dp), color = PanelColor) {
            Column(
                Modifier.widthIn(min = 280.dp, max = 380.dp).padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                ProvideTextStyle(
                    MaterialTheme.typography.titleLarge.copy(color = Color.White),
                    content = Singletons.pinGateTitle
                )
                // Done on the keyboard verifies, just like OK.
                PinField(pin, { pin = it }, Singletons.pinGateFieldLabel) { onVerify(pin) }
                if (error != null) Text(error, color = MaterialTheme.colorScheme.error)
                Row(Modifier.align(Alignment.End)) {
                    TextButton(onClick = onCancel, content = Singletons.pinGateCancelLabel)
                    // Each press sends the current text to the view model, which decides whether
                    // the gate lifts through state.pinGateVisible.
                    TextButton(onClick = { onVerify(pin) }, content = Singletons.pinGateOkLabel)
                }
            }
        }
    }
}

/**
 * The title and message are defaults and can be overridden by callers.
 */
@Composable
private fun ClearDataDialog(
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    title: String = "Clear all data?",
    message: String = "Cached channels, movies, series, guide data, favourites and watch history will be " +
        "removed. You will be signed out to reload everything.",
) {
    // A plain AlertDialog is enough here because it has no text fields.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Text(message) },
        confirmButton = { TextButton(onClick = onConfirm, content = Singletons.clearDataConfirmLabel) },
        dismissButton = { TextButton(onClick = onDismiss, content = Singletons.clearDataCancelLabel) },
        containerColor = PanelColor
    )
}

/** Bottom message bar. Not a Surface, so touches outside Dismiss reach the rows underneath. */
@Composable
private fun SettingsSnackbar(message: String, onDismiss: () -> Unit, modifier: Modifier, dismissLabel: String = "Dismiss") {
    // The caller's modifier comes first, so its alignment sets where the bar sits in the parent
    // Box.
    Row(
        modifier = modifier
            .padding(24.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Color(0xFF1E2432))
            .padding(start = 16.dp, end = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // With fill set to false, a short message lets the bar shrink to its content, while a long
        // one still leaves room for Dismiss.
        Text(message, color = Color.White, modifier = Modifier.weight(1f, fill = false))
        // Dismiss only reports to the caller; the bar disappears once state.snackbarMessage is
        // cleared.
        TextButton(onClick = onDismiss) {
            Text(dismissLabel, color = MaterialTheme.colorScheme.primary)
        }
    }
}
