package com.personal.auroraiptv.data.models

/** One category as the server lists it: its id and display name. */
data class LiveCategory(val id: String, val name: String)
