/*
 * Lists seven settings sections as constants, with ordinals following declaration order.
 */
package com.personal.auroraiptv.data.models

enum class SettingsSection { Appearance, Playback, Epg, Content, Account, ParentalControls, About }
