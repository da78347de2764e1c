package com.personal.auroraiptv.data.local

// Four days ahead of now.
private const val EPG_CACHE_FUTURE_RETENTION_MILLIS = 345_600_000L

// One day before now.
private const val EPG_CACHE_PAST_RETENTION_MILLIS = 86_400_000L

/**
 * EPG cache version number.
 */
private const val EPG_CACHE_VERSION = 9
