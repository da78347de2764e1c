/*
 * Exposes user settings as typed properties over the SharedPreferences returned by
 * LocalStore.settingsPrefs(). Enum settings are stored by constant name and parsed back with
 * valueOf, while Boolean, Int and String settings use the default passed to the matching getter.
 * Every setter wraps edit and apply in runCatching, so a failure is logged under TAG and swallowed
 * rather than reaching the caller. apply writes to disk in the background, so a setter returning
 * does not mean the value is on disk yet. Apart from epgFutureDays, values are stored without
 * range or format checks.
 */
package com.personal.auroraiptv.data.repository

import android.content.SharedPreferences
import android.util.Log
import com.personal.auroraiptv.data.local.LocalStore
import com.personal.auroraiptv.data.models.AccentColor
import com.personal.auroraiptv.data.models.BufferDuration
import com.personal.auroraiptv.data.models.BufferSize
import com.personal.auroraiptv.data.models.CardCornerRadius
import com.personal.auroraiptv.data.models.ChannelSortOrder
import com.personal.auroraiptv.data.models.EpgRefreshInterval
import com.personal.auroraiptv.data.models.EpgTimeFormat
import com.personal.auroraiptv.data.models.MaxChannels
import com.personal.auroraiptv.data.models.StartScreen
import com.personal.auroraiptv.data.models.StreamFormat
import com.personal.auroraiptv.data.models.UiScale

/**
 * Log tag for the setter failure messages.
 */
private const val TAG = "SettingsRepository"

/**
 * Keeps no cached values, since every getter reads preferences afresh, so creating a fresh
 * instance, as RepositoryProvider.getSettings does on each call, loses nothing.
 */
class SettingsRepository(private val localStore: LocalStore) {
    /**
     * Preference key strings. Renaming one leaves any previously saved value unread, so its getter
     * returns the default.
     */
    private object Keys {
        const val ACCENT_COLOR = "settings_accent_color"
        const val UI_SCALE = "settings_ui_scale"
        const val SHOW_CHANNEL_LOGOS = "settings_show_channel_logos"
        const val SHOW_PROGRAMME_DESCS = "settings_show_programme_descs"
        const val CARD_CORNER_RADIUS = "settings_card_corner_radius"
        const val ANIMATIONS_ENABLED = "settings_animations_enabled"
        const val STREAM_FORMAT = "settings_stream_format"
        const val BUFFER_DURATION = "settings_buffer_duration"
        const val BUFFER_SIZE = "settings_buffer_size"
        const val HARDWARE_DECODING = "settings_hardware_decoding"
        const val AUDIO_LANGUAGE = "settings_audio_language"
        const val SUBTITLE_LANGUAGE = "settings_subtitle_language"
        const val AUTO_PLAY = "settings_auto_play"
        const val KEEP_SCREEN_AWAKE = "settings_keep_screen_awake"
        const val EPG_REFRESH_INTERVAL = "settings_epg_refresh_interval"
        const val EPG_TIME_FORMAT = "settings_epg_time_format"
        const val SHOW_EPG_PROGRESS_BAR = "settings_show_epg_progress_bar"
        const val EPG_PAST_DAYS = "settings_epg_past_days"
        const val EPG_FUTURE_DAYS = "settings_epg_future_days"
        const val DEFAULT_START_SCREEN = "settings_default_start_screen"
        const val CHANNEL_SORT_ORDER = "settings_channel_sort_order"
        const val HIDE_ADULT_CATEGORIES = "settings_hide_adult_categories"
        const val MAX_CHANNELS_IN_GUIDE = "settings_max_channels_in_guide"
        const val SHOW_CONTINUE_WATCHING = "settings_show_continue_watching"
        const val PARENTAL_PIN_ENABLED = "settings_parental_pin_enabled"
        const val PARENTAL_PIN = "settings_parental_pin"
    }

    /**
     * Fetched from LocalStore on every access instead of being cached in a field.
     */
    private val prefs: SharedPreferences get() = localStore.settingsPrefs()

    // Enum settings fall back to their default when the stored name is missing or unknown.
    var accentColor: AccentColor
        get() {
            // An absent key returns AuroraPink without parsing. A stored name that is not an
            // AccentColor constant, for example after a constant is renamed, makes valueOf throw
            // IllegalArgumentException, which runCatching turns into the same default.
            val rawValue = prefs.getString(Keys.ACCENT_COLOR, null) ?: return AccentColor.AuroraPink
            return runCatching {
                AccentColor.valueOf(rawValue)
            }.getOrDefault(AccentColor.AuroraPink)
        }
        set(value) {
            runCatching {
                // Stores value.name, so the string must match the constant exactly for the getter
                // to read it back. An exception from edit or apply is logged, and the new value is
                // silently not kept.
                prefs.edit().putString(Keys.ACCENT_COLOR, value.name).apply()
            }.onFailure { Log.e(TAG, "Failed to save accentColor", it) }
        }

    var uiScale: UiScale
        get() {
            val rawValue = prefs.getString(Keys.UI_SCALE, null) ?: return UiScale.Normal
            return runCatching {
                UiScale.valueOf(rawValue)
            }.getOrDefault(UiScale.Normal)
        }
        set(value) {
            runCatching {
                prefs.edit().putString(Keys.UI_SCALE, value.name).apply()
            }.onFailure { Log.e(TAG, "Failed to save uiScale", it) }
        }

    /**
     * Never-written Boolean keys return the default given to getBoolean, here true, so this reads
     * true until false is stored.
     */
    var showChannelLogos: Boolean
        get() = prefs.getBoolean(Keys.SHOW_CHANNEL_LOGOS, true)
        set(value) {
            runCatching {
                prefs.edit().putBoolean(Keys.SHOW_CHANNEL_LOGOS, value).apply()
            }.onFailure { Log.e(TAG, "Failed to save showChannelLogos", it) }
        }

    var showProgrammeDescriptions: Boolean
        get() = prefs.getBoolean(Keys.SHOW_PROGRAMME_DESCS, true)
        set(value) {
            runCatching {
                prefs.edit().putBoolean(Keys.SHOW_PROGRAMME_DESCS, value).apply()
            }.onFailure { Log.e(TAG, "Failed to save showProgrammeDescriptions", it) }
        }

    var cardCornerRadius: CardCornerRadius
        get() {
            // Medium is the fallback for missing or unknown names.
            val rawValue = prefs.getString(Keys.CARD_CORNER_RADIUS, null) ?: return CardCornerRadius.Medium
            return runCatching {
                CardCornerRadius.valueOf(rawValue)
            }.getOrDefault(CardCornerRadius.Medium)
        }
        set(value) {
            runCatching {
                prefs.edit().putString(Keys.CARD_CORNER_RADIUS, value.name).apply()
            }.onFailure { Log.e(TAG, "Failed to save cardCornerRadius", it) }
        }

    var animationsEnabled: Boolean
        get() = prefs.getBoolean(Keys.ANIMATIONS_ENABLED, true)
        set(value) {
            runCatching {
                prefs.edit().putBoolean(Keys.ANIMATIONS_ENABLED, value).apply()
            }.onFailure { Log.e(TAG, "Failed to save animationsEnabled", it) }
        }

    var streamFormat: StreamFormat
        get() {
            // Auto is returned until another StreamFormat name is stored.
            val rawValue = prefs.getString(Keys.STREAM_FORMAT, null) ?: return StreamFormat.Auto
            return runCatching {
                StreamFormat.valueOf(rawValue)
            }.getOrDefault(StreamFormat.Auto)
        }
        set(value) {
            runCatching {
                prefs.edit().putString(Keys.STREAM_FORMAT, value.name).apply()
            }.onFailure { Log.e(TAG, "Failed to save streamFormat", it) }
        }

    var bufferDuration: BufferDuration
        get() {
            // Only the constant name is persisted, with S10 returned when the key is unset or
            // unparsable.
            val rawValue = prefs.getString(Keys.BUFFER_DURATION, null) ?: return BufferDuration.S10
            return runCatching {
                BufferDuration.valueOf(rawValue)
            }.getOrDefault(BufferDuration.S10)
        }
        set(value) {
            runCatching {
                prefs.edit().putString(Keys.BUFFER_DURATION, value.name).apply()
            }.onFailure { Log.e(TAG, "Failed to save bufferDuration", it) }
        }

    var bufferSize: BufferSize
        get() {
            // MB4 is returned when the key is unset or unparsable.
            val rawValue = prefs.getString(Keys.BUFFER_SIZE, null) ?: return BufferSize.MB4
            return runCatching {
                BufferSize.valueOf(rawValue)
            }.getOrDefault(BufferSize.MB4)
        }
        set(value) {
            runCatching {
                prefs.edit().putString(Keys.BUFFER_SIZE, value.name).apply()
            }.onFailure { Log.e(TAG, "Failed to save bufferSize", it) }
        }

    var hardwareDecoding: Boolean
        get() = prefs.getBoolean(Keys.HARDWARE_DECODING, true)
        set(value) {
            runCatching {
                prefs.edit().putBoolean(Keys.HARDWARE_DECODING, value).apply()
            }.onFailure { Log.e(TAG, "Failed to save hardwareDecoding", it) }
        }

    /**
     * Free-form strings are stored as given. The Elvis fallback only covers the nullable return
     * type of getString and matches the default passed in.
     */
    var audioLanguage: String
        get() = prefs.getString(Keys.AUDIO_LANGUAGE, "") ?: ""
        set(value) {
            runCatching {
                prefs.edit().putString(Keys.AUDIO_LANGUAGE, value).apply()
            }.onFailure { Log.e(TAG, "Failed to save audioLanguage", it) }
        }

    /**
     * Unlike audioLanguage, the default is the literal "Off", returned when nothing has been
     * stored.
     */
    var subtitleLanguage: String
        get() = prefs.getString(Keys.SUBTITLE_LANGUAGE, "Off") ?: "Off"
        set(value) {
            runCatching {
                prefs.edit().putString(Keys.SUBTITLE_LANGUAGE, value).apply()
            }.onFailure { Log.e(TAG, "Failed to save subtitleLanguage", it) }
        }

    var autoPlay: Boolean
        get() = prefs.getBoolean(Keys.AUTO_PLAY, true)
        set(value) {
            runCatching {
                prefs.edit().putBoolean(Keys.AUTO_PLAY, value).apply()
            }.onFailure { Log.e(TAG, "Failed to save autoPlay", it) }
        }

    var keepScreenAwake: Boolean
        get() = prefs.getBoolean(Keys.KEEP_SCREEN_AWAKE, true)
        set(value) {
            runCatching {
                prefs.edit().putBoolean(Keys.KEEP_SCREEN_AWAKE, value).apply()
            }.onFailure { Log.e(TAG, "Failed to save keepScreenAwake", it) }
        }

    var epgRefreshInterval: EpgRefreshInterval
        get() {
            // H24 is returned when no interval name is stored.
            val rawValue = prefs.getString(Keys.EPG_REFRESH_INTERVAL, null) ?: return EpgRefreshInterval.H24
            return runCatching {
                EpgRefreshInterval.valueOf(rawValue)
            }.getOrDefault(EpgRefreshInterval.H24)
        }
        set(value) {
            runCatching {
                prefs.edit().putString(Keys.EPG_REFRESH_INTERVAL, value.name).apply()
            }.onFailure { Log.e(TAG, "Failed to save epgRefreshInterval", it) }
        }

    var epgTimeFormat: EpgTimeFormat
        get() {
            val rawValue = prefs.getString(Keys.EPG_TIME_FORMAT, null) ?: return EpgTimeFormat.System
            return runCatching {
                EpgTimeFormat.valueOf(rawValue)
            }.getOrDefault(EpgTimeFormat.System)
        }
        set(value) {
            runCatching {
                prefs.edit().putString(Keys.EPG_TIME_FORMAT, value.name).apply()
            }.onFailure { Log.e(TAG, "Failed to save epgTimeFormat", it) }
        }

    var showEpgProgressBar: Boolean
        get() = prefs.getBoolean(Keys.SHOW_EPG_PROGRESS_BAR, true)
        set(value) {
            runCatching {
                prefs.edit().putBoolean(Keys.SHOW_EPG_PROGRESS_BAR, value).apply()
            }.onFailure { Log.e(TAG, "Failed to save showEpgProgressBar", it) }
        }

    /**
     * No range is enforced here, unlike epgFutureDays: any Int, including zero or a negative, is
     * stored and returned, with 1 as the unset default.
     */
    var epgPastDays: Int
        get() = prefs.getInt(Keys.EPG_PAST_DAYS, 1)
        set(value) {
            runCatching {
                prefs.edit().putInt(Keys.EPG_PAST_DAYS, value).apply()
            }.onFailure { Log.e(TAG, "Failed to save epgPastDays", it) }
        }

    // Kept within 1..7 days on both read and write.
    var epgFutureDays: Int
        get() = prefs.getInt(Keys.EPG_FUTURE_DAYS, 3).coerceIn(1, 7)
        set(value) {
            // The write is clamped too, so setting 0 stores 1 and setting 10 stores 7, while a
            // stored 12 would still read back as 7.
            runCatching {
                prefs.edit().putInt(Keys.EPG_FUTURE_DAYS, value.coerceIn(1, 7)).apply()
            }.onFailure { Log.e(TAG, "Failed to save epgFutureDays", it) }
        }

    /**
     * Kept as a get/set function pair rather than a property, but stored and parsed the same way
     * as the enum properties, defaulting to Landing.
     */
    fun getDefaultStartScreen(): StartScreen {
        val rawValue = prefs.getString(Keys.DEFAULT_START_SCREEN, null) ?: return StartScreen.Landing
        return runCatching {
            StartScreen.valueOf(rawValue)
        }.getOrDefault(StartScreen.Landing)
    }

    fun setDefaultStartScreen(value: StartScreen) {
        runCatching {
            // As with the property setters, a failure is only logged and the caller gets no
            // signal.
            prefs.edit().putString(Keys.DEFAULT_START_SCREEN, value.name).apply()
        }.onFailure { Log.e(TAG, "Failed to save defaultStartScreen", it) }
    }

    var channelSortOrder: ChannelSortOrder
        get() {
            // ProviderOrder is the fallback, used when the key is absent or holds an unknown name.
            val rawValue = prefs.getString(Keys.CHANNEL_SORT_ORDER, null) ?: return ChannelSortOrder.ProviderOrder
            return runCatching {
                ChannelSortOrder.valueOf(rawValue)
            }.getOrDefault(ChannelSortOrder.ProviderOrder)
        }
        set(value) {
            runCatching {
                prefs.edit().putString(Keys.CHANNEL_SORT_ORDER, value.name).apply()
            }.onFailure { Log.e(TAG, "Failed to save channelSortOrder", it) }
        }

    /**
     * Defaults to false, unlike most Boolean settings here, which default to true.
     */
    var hideAdultCategories: Boolean
        get() = prefs.getBoolean(Keys.HIDE_ADULT_CATEGORIES, false)
        set(value) {
            runCatching {
                prefs.edit().putBoolean(Keys.HIDE_ADULT_CATEGORIES, value).apply()
            }.onFailure { Log.e(TAG, "Failed to save hideAdultCategories", it) }
        }

    var maxChannelsInGuide: MaxChannels
        get() {
            // C80 is returned when the stored name is missing or no longer a MaxChannels constant.
            val rawValue = prefs.getString(Keys.MAX_CHANNELS_IN_GUIDE, null) ?: return MaxChannels.C80
            return runCatching {
                MaxChannels.valueOf(rawValue)
            }.getOrDefault(MaxChannels.C80)
        }
        set(value) {
            runCatching {
                prefs.edit().putString(Keys.MAX_CHANNELS_IN_GUIDE, value.name).apply()
            }.onFailure { Log.e(TAG, "Failed to save maxChannelsInGuide", it) }
        }

    var showContinueWatching: Boolean
        get() = prefs.getBoolean(Keys.SHOW_CONTINUE_WATCHING, true)
        set(value) {
            runCatching {
                prefs.edit().putBoolean(Keys.SHOW_CONTINUE_WATCHING, value).apply()
            }.onFailure { Log.e(TAG, "Failed to save showContinueWatching", it) }
        }

    /**
     * Stored independently of the PIN: enabling it neither requires nor writes a PIN, so
     * getParentalPin may still be null while this reads true.
     */
    var parentalPinEnabled: Boolean
        get() = prefs.getBoolean(Keys.PARENTAL_PIN_ENABLED, false)
        set(value) {
            runCatching {
                prefs.edit().putBoolean(Keys.PARENTAL_PIN_ENABLED, value).apply()
            }.onFailure { Log.e(TAG, "Failed to save parentalPinEnabled", it) }
        }

    /**
     * Returns null when no PIN was ever stored or after clearParentalPin removed the key.
     */
    fun getParentalPin(): String? = prefs.getString(Keys.PARENTAL_PIN, null)

    /**
     * Stores the string exactly as given, with no length or digit check, overwriting any earlier
     * PIN.
     */
    fun setParentalPin(pin: String) {
        runCatching {
            prefs.edit().putString(Keys.PARENTAL_PIN, pin).apply()
        }.onFailure { Log.e(TAG, "Failed to save parentalPin", it) }
    }

    fun clearParentalPin() {
        runCatching {
            // remove deletes the key instead of writing an empty string, so getParentalPin returns
            // null afterwards; parentalPinEnabled is left unchanged.
            prefs.edit().remove(Keys.PARENTAL_PIN).apply()
        }.onFailure { Log.e(TAG, "Failed to clear parentalPin", it) }
    }
}
