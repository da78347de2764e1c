package com.personal.auroraiptv.data.repository

/**
 * Log tag for this file.
 */
private const val TAG = "SettingsRepository"
