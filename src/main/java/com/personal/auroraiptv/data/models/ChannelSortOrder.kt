package com.personal.auroraiptv.data.models

/** How channel lists are ordered. */
enum class ChannelSortOrder { ProviderOrder, Alphabetical, FavouritesFirst }
