/*
 * Enumerates four start screen choices, with ordinals following declaration order.
 */
package com.personal.auroraiptv.data.models

enum class StartScreen { Landing, LiveTv, Movies, TvShows }
