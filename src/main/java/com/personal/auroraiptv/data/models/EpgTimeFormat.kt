package com.personal.auroraiptv.data.models

/** How EPG programme times are displayed. */
enum class EpgTimeFormat { System, H12, H24 }
