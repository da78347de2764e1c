/*
 * Holds everything the settings screen displays as one immutable snapshot, with defaults that
 * describe the starting state before any value is changed. The fields fall into the same sections
 * as the selectable tabs, plus shared feedback. Alongside stored preferences, it carries transient
 * screen flags such as open dialogs, the PIN gate, refresh progress, errors and a one-off snackbar
 * message, so a single value fully describes what to draw.
 */
package com.personal.auroraiptv.data.models

/**
 * As a data class, each change is made with copy, which replaces only the named properties; for
 * example copy(epgFutureDays = 5) keeps epgPastDays at 1 and every other field as it was. Equality
 * compares all properties, so any changed field yields a state that is not equal to the old one.
 * For accountInfo, accountError, pinError and snackbarMessage, null means there is nothing to
 * show.
 */
data class SettingsUiState(
    // ── Tab ────────────────────────────────────────────────────────────────
    val selectedSection: SettingsSection = SettingsSection.Appearance,

    // ── Appearance ─────────────────────────────────────────────────────────
    val accentColor: AccentColor = AccentColor.AuroraPink,
    val uiScale: UiScale = UiScale.Normal,
    val showChannelLogos: Boolean = true,
    val showProgrammeDescriptions: Boolean = true,
    val cardCornerRadius: CardCornerRadius = CardCornerRadius.Medium,
    val animationsEnabled: Boolean = true,

    // ── Playback ───────────────────────────────────────────────────────────
    val streamFormat: StreamFormat = StreamFormat.Auto,
    val bufferDuration: BufferDuration = BufferDuration.S10,
    val bufferSize: BufferSize = BufferSize.MB4,
    val hardwareDecoding: Boolean = true,
    val audioLanguage: String = "",
    val subtitleLanguage: String = "Off",
    val autoPlay: Boolean = true,
    val keepScreenAwake: Boolean = true,

    // ── EPG ────────────────────────────────────────────────────────────────
    val epgRefreshInterval: EpgRefreshInterval = EpgRefreshInterval.H24,
    val epgTimeFormat: EpgTimeFormat = EpgTimeFormat.System,
    val showEpgProgressBar: Boolean = true,
    val epgPastDays: Int = 1,
    val epgFutureDays: Int = 3,
    /** True once the EPG cache has been cleared. */
    val epgCacheCleared: Boolean = false,

    // ── General ────────────────────────────────────────────────────────────
    val defaultStartScreen: StartScreen = StartScreen.Landing,
    val channelSortOrder: ChannelSortOrder = ChannelSortOrder.ProviderOrder,
    val hideAdultCategories: Boolean = false,
    val maxChannelsInGuide: MaxChannels = MaxChannels.C80,
    val showContinueWatching: Boolean = true,

    // ── Account ────────────────────────────────────────────────────────────
    val accountInfo: AccountInfo? = null,
    val serverUrl: String  = "",
    val username: String   = "",
    val accountRefreshing: Boolean = false,
    val accountError: String? = null,

    // ── Parental ───────────────────────────────────────────────────────────
    val parentalPinEnabled: Boolean = false,
    /** True when the PIN dialog is open. */
    val pinDialogVisible: Boolean = false,
    val pinError: String? = null,
    /** True when the PIN gate overlay should be shown. */
    val pinGateVisible: Boolean = false,

    // ── Storage ────────────────────────────────────────────────────────────
    val cachedChannelCount: Int = 0,
    val cachedVodCount: Int = 0,
    val cachedSeriesCount: Int = 0,
    /** True after diagnostics have been exported. */
    val diagnosticsExported: Boolean = false,
    /** True when the clear-data confirmation dialog is visible. */
    val confirmClearDataVisible: Boolean = false,

    // ── Shared ─────────────────────────────────────────────────────────────
    val snackbarMessage: String? = null
)
