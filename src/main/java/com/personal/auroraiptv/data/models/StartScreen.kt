package com.personal.auroraiptv.data.models

// ── Enums ------------------------------------------------------------------

enum class StartScreen { Landing, LiveTv, Movies, TvShows }
