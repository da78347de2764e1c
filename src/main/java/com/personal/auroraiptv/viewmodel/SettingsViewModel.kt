/*
 * Holds the settings screen's state in a single SettingsUiState flow. It loads every preference
 * from SettingsRepository, plus account and cache data from IptvRepository, once when constructed.
 * Each setter writes the new value into that flow first and then persists it through the
 * repository. Slower work (clearing the EPG cache, refreshing the account, clearing data,
 * exporting diagnostics) runs on Dispatchers.IO inside viewModelScope, wrapped in runCatching, and
 * reports back through state fields such as snackbarMessage or accountError. The parental PIN
 * methods share the stored PIN and the pinDialogVisible, pinGateVisible and pinError fields, and
 * Factory builds the view model with both repositories.
 */
package com.personal.auroraiptv.viewmodel

import android.app.Application
import android.os.Build
import android.os.Environment
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.personal.auroraiptv.BuildConfig
import com.personal.auroraiptv.data.models.AccentColor
import com.personal.auroraiptv.data.models.BufferDuration
import com.personal.auroraiptv.data.models.BufferSize
import com.personal.auroraiptv.data.models.CardCornerRadius
import com.personal.auroraiptv.data.models.ChannelSortOrder
import com.personal.auroraiptv.data.models.EpgRefreshInterval
import com.personal.auroraiptv.data.models.EpgTimeFormat
import com.personal.auroraiptv.data.models.MaxChannels
import com.personal.auroraiptv.data.models.PinValidationResult
import com.personal.auroraiptv.data.models.SettingsSection
import com.personal.auroraiptv.data.models.SettingsUiState
import com.personal.auroraiptv.data.models.StartScreen
import com.personal.auroraiptv.data.models.StreamFormat
import com.personal.auroraiptv.data.models.UiScale
import com.personal.auroraiptv.data.repository.IptvRepository
import com.personal.auroraiptv.data.repository.SettingsRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import java.io.File

class SettingsViewModel(
    application: Application,
    private val settingsRepository: SettingsRepository,
    private val iptvRepository: IptvRepository,
) : AndroidViewModel(application) {

    /**
     * The only mutable state in the class. Every change goes through update with copy, so each
     * change replaces the whole snapshot, and fields not named in a copy keep their previous
     * values.
     */
    private val _uiState = MutableStateFlow(SettingsUiState())
    val uiState: StateFlow<SettingsUiState> = _uiState.asStateFlow()

    /**
     * This block must stay below the _uiState declaration because Kotlin runs initializers in
     * source order. If it moved above, loadAll would touch _uiState before it exists.
     */
    init {
        loadAll()
    }

    /**
     * loadAll is called only from init, so account info and cache counts are a snapshot taken at
     * construction. refreshAccountInfo later replaces the account info, but nothing in this class
     * recounts the cache. Fields not set here, such as selectedSection and the dialog flags, keep
     * the defaults from SettingsUiState().
     */
    private fun loadAll() {
        val settings = settingsRepository
        _uiState.update {
            it.copy(
                // Appearance
                accentColor = settings.accentColor,
                uiScale = settings.uiScale,
                showChannelLogos = settings.showChannelLogos,
                showProgrammeDescriptions = settings.showProgrammeDescriptions,
                cardCornerRadius = settings.cardCornerRadius,
                animationsEnabled = settings.animationsEnabled,
                // Playback
                streamFormat = settings.streamFormat,
                bufferDuration = settings.bufferDuration,
                bufferSize = settings.bufferSize,
                hardwareDecoding = settings.hardwareDecoding,
                audioLanguage = settings.audioLanguage,
                subtitleLanguage = settings.subtitleLanguage,
                autoPlay = settings.autoPlay,
                keepScreenAwake = settings.keepScreenAwake,
                // EPG
                epgRefreshInterval = settings.epgRefreshInterval,
                epgTimeFormat = settings.epgTimeFormat,
                showEpgProgressBar = settings.showEpgProgressBar,
                epgPastDays = settings.epgPastDays,
                epgFutureDays = settings.epgFutureDays,
                // Content
                defaultStartScreen = settings.getDefaultStartScreen(),
                channelSortOrder = settings.channelSortOrder,
                hideAdultCategories = settings.hideAdultCategories,
                maxChannelsInGuide = settings.maxChannelsInGuide,
                showContinueWatching = settings.showContinueWatching,
                // Account
                accountInfo = iptvRepository.accountInfo(),
                serverUrl = iptvRepository.savedCredentials()?.serverUrl ?: "",
                username = iptvRepository.savedCredentials()?.username ?: "",
                // Parental
                parentalPinEnabled = settings.parentalPinEnabled,
                pinGateVisible = settings.parentalPinEnabled && settings.getParentalPin() != null,
                // Cache
                cachedChannelCount = iptvRepository.cachedChannels().size,
                cachedVodCount = iptvRepository.cachedVodItems().size,
                cachedSeriesCount = iptvRepository.cachedSeriesItems().size,
            )
        }
    }

    // ── Navigation ────────────────────────────────────────────────────────────

    fun selectSection(section: SettingsSection) {
        // Only UI state changes; the selected section is not written to any repository.
        _uiState.update { it.copy(selectedSection = section) }
    }

    // ── Appearance setters ────────────────────────────────────────────────────

    fun setAccentColor(value: AccentColor) {
        // This setter and the ones that follow share one order: the UI state is updated first,
        // then the same value is assigned to the repository property. Nothing is validated except
        // the two EPG day counts below.
        _uiState.update { it.copy(accentColor = value) }
        settingsRepository.accentColor = value
    }

    fun setUiScale(value: UiScale) {
        _uiState.update { it.copy(uiScale = value) }
        settingsRepository.uiScale = value
    }

    fun setShowChannelLogos(value: Boolean) {
        _uiState.update { it.copy(showChannelLogos = value) }
        settingsRepository.showChannelLogos = value
    }

    fun setShowProgrammeDescriptions(value: Boolean) {
        _uiState.update { it.copy(showProgrammeDescriptions = value) }
        settingsRepository.showProgrammeDescriptions = value
    }

    fun setCardCornerRadius(value: CardCornerRadius) {
        _uiState.update { it.copy(cardCornerRadius = value) }
        settingsRepository.cardCornerRadius = value
    }

    fun setAnimationsEnabled(value: Boolean) {
        _uiState.update { it.copy(animationsEnabled = value) }
        settingsRepository.animationsEnabled = value
    }

    // ── Playback setters ──────────────────────────────────────────────────────

    fun setStreamFormat(value: StreamFormat) {
        _uiState.update { it.copy(streamFormat = value) }
        settingsRepository.streamFormat = value
    }

    fun setBufferDuration(value: BufferDuration) {
        _uiState.update { it.copy(bufferDuration = value) }
        settingsRepository.bufferDuration = value
    }

    fun setBufferSize(value: BufferSize) {
        _uiState.update { it.copy(bufferSize = value) }
        settingsRepository.bufferSize = value
    }

    fun setHardwareDecoding(value: Boolean) {
        _uiState.update { it.copy(hardwareDecoding = value) }
        settingsRepository.hardwareDecoding = value
    }

    fun setAudioLanguage(value: String) {
        _uiState.update { it.copy(audioLanguage = value) }
        settingsRepository.audioLanguage = value
    }

    fun setSubtitleLanguage(value: String) {
        _uiState.update { it.copy(subtitleLanguage = value) }
        settingsRepository.subtitleLanguage = value
    }

    fun setAutoPlay(value: Boolean) {
        _uiState.update { it.copy(autoPlay = value) }
        settingsRepository.autoPlay = value
    }

    fun setKeepScreenAwake(value: Boolean) {
        _uiState.update { it.copy(keepScreenAwake = value) }
        settingsRepository.keepScreenAwake = value
    }

    // ── EPG setters ───────────────────────────────────────────────────────────

    fun setEpgRefreshInterval(value: EpgRefreshInterval) {
        _uiState.update { it.copy(epgRefreshInterval = value) }
        settingsRepository.epgRefreshInterval = value
    }

    fun setEpgTimeFormat(value: EpgTimeFormat) {
        _uiState.update { it.copy(epgTimeFormat = value) }
        settingsRepository.epgTimeFormat = value
    }

    fun setShowEpgProgressBar(value: Boolean) {
        _uiState.update { it.copy(showEpgProgressBar = value) }
        settingsRepository.showEpgProgressBar = value
    }

    fun setEpgPastDays(value: Int) {
        // The clamped value is used for both the state and the store, so they cannot disagree. For
        // example, 5 becomes 3 and -1 becomes 0.
        val clamped = value.coerceIn(0, 3)
        _uiState.update { it.copy(epgPastDays = clamped) }
        settingsRepository.epgPastDays = clamped
    }

    fun setEpgFutureDays(value: Int) {
        // The range here starts at 1, so at least one future day is kept. For example, 0 becomes 1
        // and 10 becomes 7.
        val clamped = value.coerceIn(1, 7)
        _uiState.update { it.copy(epgFutureDays = clamped) }
        settingsRepository.epgFutureDays = clamped
    }

    /**
     * Only the files directly inside the cache directory are deleted; the directory itself is
     * kept. The outcome of each delete call is ignored, so onSuccess means only that nothing
     * threw. Both the success and the failure path report through snackbarMessage.
     */
    fun clearEpgCache() {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                runCatching {
                    // The directory name epg_cache_v5 and the file name epg_cache_meta.json are
                    // repeated in confirmClearData and exportDiagnostics. Renaming either one
                    // means changing all three places.
                    val cacheDir = File(getApplication<Application>().cacheDir, "epg_cache_v5")
                    if (cacheDir.exists() && cacheDir.isDirectory) {
                        cacheDir.listFiles()?.forEach { it.delete() }
                    }
                    val metaFile = File(getApplication<Application>().cacheDir, "epg_cache_meta.json")
                    // The metadata file sits beside the cache directory, not inside it, so the
                    // loop above does not remove it.
                    if (metaFile.exists()) metaFile.delete()
                }
            }.onSuccess {
                _uiState.update { it.copy(snackbarMessage = "EPG cache cleared") }
            }.onFailure {
                _uiState.update { it.copy(snackbarMessage = "Failed to clear EPG cache") }
            }
        }
    }

    // ── Content setters ───────────────────────────────────────────────────────

    fun setDefaultStartScreen(value: StartScreen) {
        _uiState.update { it.copy(defaultStartScreen = value) }
        // The start screen is written through a setter method rather than a property, mirroring
        // getDefaultStartScreen in loadAll.
        settingsRepository.setDefaultStartScreen(value)
    }

    fun setChannelSortOrder(value: ChannelSortOrder) {
        _uiState.update { it.copy(channelSortOrder = value) }
        settingsRepository.channelSortOrder = value
    }

    fun setHideAdultCategories(value: Boolean) {
        _uiState.update { it.copy(hideAdultCategories = value) }
        settingsRepository.hideAdultCategories = value
    }

    fun setMaxChannelsInGuide(value: MaxChannels) {
        _uiState.update { it.copy(maxChannelsInGuide = value) }
        settingsRepository.maxChannelsInGuide = value
    }

    fun setShowContinueWatching(value: Boolean) {
        _uiState.update { it.copy(showContinueWatching = value) }
        settingsRepository.showContinueWatching = value
    }

    // ── Account ───────────────────────────────────────────────────────────────

    fun refreshAccountInfo() {
        viewModelScope.launch {
            // The refreshing flag goes on and any earlier error is cleared before the network work
            // starts. Both outcomes below turn the flag off again, so a failure cannot leave it
            // stuck on.
            _uiState.update { it.copy(accountRefreshing = true, accountError = null) }
            withContext(Dispatchers.IO) {
                runCatching { iptvRepository.refreshAccountInfo() }
            }.onSuccess { info ->
                _uiState.update { it.copy(accountRefreshing = false, accountInfo = info) }
            }.onFailure { error ->
                _uiState.update {
                    // When the exception has no message, a fixed fallback text is shown instead.
                    it.copy(
                        accountRefreshing = false,
                        accountError = error.message ?: "Failed to refresh account info",
                    )
                }
            }
        }
    }

    // ── Clear data ────────────────────────────────────────────────────────────

    fun showClearDataConfirmation() {
        _uiState.update { it.copy(confirmClearDataVisible = true) }
    }

    fun dismissClearDataConfirmation() {
        _uiState.update { it.copy(confirmClearDataVisible = false) }
    }

    fun confirmClearData(onComplete: () -> Unit) {
        // The confirmation dialog is hidden before the work starts, so it closes even if clearing
        // later fails.
        _uiState.update { it.copy(confirmClearDataVisible = false) }
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                runCatching {
                    // The three cached catalogues are replaced with empty lists rather than
                    // deleted.
                    iptvRepository.localStore.saveChannels(emptyList())
                    iptvRepository.localStore.saveVodItems(emptyList())
                    iptvRepository.localStore.saveSeriesItems(emptyList())
                    val cacheDir = File(getApplication<Application>().cacheDir, "epg_cache_v5")
                    if (cacheDir.exists() && cacheDir.isDirectory) {
                        cacheDir.listFiles()?.forEach { it.delete() }
                    }
                    val metaFile = File(getApplication<Application>().cacheDir, "epg_cache_meta.json")
                    if (metaFile.exists()) metaFile.delete()
                    // Each key is removed in its own edit with apply. Only continue_items,
                    // favourites and recent are removed; other entries in these preferences are
                    // left alone.
                    iptvRepository.localStore.settingsPrefs().edit()
                        .remove("continue_items")
                        .apply()
                    iptvRepository.localStore.settingsPrefs().edit()
                        .remove("favourites")
                        .apply()
                    iptvRepository.localStore.settingsPrefs().edit()
                        .remove("recent")
                        .apply()
                }
            }.onSuccess {
                // On success, onComplete is called on the main dispatcher and no snackbar is set;
                // on failure, onComplete is not called. The cached counts in the UI state are not
                // reset by this method.
                withContext(Dispatchers.Main) { onComplete() }
            }.onFailure { error ->
                _uiState.update { it.copy(snackbarMessage = "Failed to clear data: ${error.message}") }
            }
        }
    }

    // ── Parental Control ──────────────────────────────────────────────────────

    fun setParentalPinEnabled(value: Boolean) {
        // Enabling without a stored PIN opens the PIN dialog instead of turning the flag on. The
        // flag only becomes true once validateAndSetPin succeeds.
        if (value && settingsRepository.getParentalPin() == null) {
            _uiState.update {
                it.copy(
                    pinDialogVisible = true,
                    pinError = null,
                    snackbarMessage = "Set a 4-digit PIN first",
                )
            }
            return
        }
        _uiState.update { it.copy(parentalPinEnabled = value) }
        settingsRepository.parentalPinEnabled = value
        // Disabling also deletes the stored PIN, so turning protection on again always goes back
        // through the PIN dialog. pinGateVisible is not touched here.
        if (!value) settingsRepository.clearParentalPin()
    }

    fun showPinDialog() {
        // Clearing pinError here keeps an old error from showing when the dialog reopens.
        _uiState.update { it.copy(pinDialogVisible = true, pinError = null) }
    }

    fun dismissPinDialog() {
        _uiState.update { it.copy(pinDialogVisible = false, pinError = null) }
    }

    /**
     * The match check runs before the format check. For example, "12" against "13" reports "PINs
     * do not match", "12a4" twice reports the 4-digit error, and "0420" twice succeeds. The
     * returned result carries the same message that is put into pinError.
     */
    fun validateAndSetPin(pin: String, confirmPin: String): PinValidationResult {
        if (pin != confirmPin) {
            val error = PinValidationResult.Error("PINs do not match")
            _uiState.update { it.copy(pinError = error.message) }
            return error
        }
        if (pin.length != 4 || !pin.all { it.isDigit() }) {
            val error = PinValidationResult.Error("PIN must be exactly 4 digits")
            _uiState.update { it.copy(pinError = error.message) }
            return error
        }
        // The PIN is stored before the enabled flag is set, and only then is the dialog closed in
        // the UI state.
        settingsRepository.setParentalPin(pin)
        settingsRepository.parentalPinEnabled = true
        _uiState.update {
            it.copy(
                pinDialogVisible = false,
                pinError = null,
                parentalPinEnabled = true,
                snackbarMessage = "PIN saved",
            )
        }
        return PinValidationResult.Success
    }

    /**
     * A null stored PIN never matches, even for an empty entry. Success clears pinGateVisible in
     * the UI state only; the stored PIN and the enabled flag are left unchanged.
     */
    fun verifyPin(entered: String): Boolean {
        val storedPin = settingsRepository.getParentalPin()
        val valid = storedPin != null && storedPin == entered
        // A wrong entry leaves the gate visible and sets the error. The error is cleared again by
        // a later success, showPinDialog or dismissPinDialog.
        if (!valid) _uiState.update { it.copy(pinError = "Incorrect PIN") }
        else _uiState.update { it.copy(pinError = null, pinGateVisible = false) }
        return valid
    }

    // ── Advanced ──────────────────────────────────────────────────────────────

    fun exportDiagnostics() {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                runCatching {
                    // The report goes to the shared public Downloads directory. Any exception from
                    // locating or writing the file ends in the onFailure branch below.
                    val downloadsDir = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOWNLOADS,
                    )
                    // The name includes the current time in milliseconds, so repeated exports
                    // create new files instead of overwriting one.
                    val diagnosticsFile = File(
                        downloadsDir,
                        "aurora_diagnostics_${System.currentTimeMillis()}.txt",
                    )
                    val content = buildString {
                        appendLine("Aurora IPTV Diagnostics")
                        appendLine("======================")
                        appendLine()
                        appendLine("App Version: ${BuildConfig.VERSION_NAME}")
                        appendLine("Build Number: ${BuildConfig.VERSION_CODE}")
                        appendLine("Device Model: ${Build.MODEL}")
                        appendLine("Android OS Version: ${Build.VERSION.RELEASE}")
                        appendLine()
                        appendLine("Cache Statistics:")
                        // These counts come from the state snapshot filled in by loadAll, not from
                        // a fresh read of the repository.
                        appendLine("  Channels: ${_uiState.value.cachedChannelCount}")
                        appendLine("  VOD Items: ${_uiState.value.cachedVodCount}")
                        appendLine("  Series Items: ${_uiState.value.cachedSeriesCount}")
                        appendLine()
                        appendLine("EPG Cache:")
                        val cacheDir = File(getApplication<Application>().cacheDir, "epg_cache_v5")
                        if (cacheDir.exists()) {
                            // listFiles returns null when the path cannot be listed, and that case
                            // is reported as 0 files.
                            val files = cacheDir.listFiles()
                            appendLine("  Files: ${files?.size ?: 0}")
                        } else {
                            appendLine("  No EPG cache directory")
                        }
                    }
                    // writeText creates the file or replaces its contents, using UTF-8 by default.
                    diagnosticsFile.writeText(content)
                }
            }.onSuccess {
                // diagnosticsExported is set here and never reset anywhere in this class.
                _uiState.update {
                    it.copy(
                        diagnosticsExported = true,
                        snackbarMessage = "Diagnostics exported to Downloads",
                    )
                }
            }.onFailure { error ->
                _uiState.update { it.copy(snackbarMessage = "Export failed: ${error.message}") }
            }
        }
    }

    /**
     * All messages share the single snackbarMessage field, so a newer message replaces one that
     * has not yet been dismissed.
     */
    fun dismissSnackbar() {
        _uiState.update { it.copy(snackbarMessage = null) }
    }

    // ── Factory ──────────────────────────────────────────────────────────────

    class Factory(
        private val application: Application,
        private val settingsRepository: SettingsRepository,
        private val iptvRepository: IptvRepository,
    ) : ViewModelProvider.AndroidViewModelFactory(application) {
        /**
         * create never checks modelClass and always builds a SettingsViewModel. Asking this
         * factory for any other class would only fail where the result is used as that class.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return SettingsViewModel(application, settingsRepository, iptvRepository) as T
        }
    }
}
