/*
 * Defines the closed set of navigation destinations. Object cases carry no data; class cases carry
 * the model their screen needs. Because the interface is sealed, an exhaustive when over Screen
 * must handle every case.
 */
package com.personal.auroraiptv.navigation

import com.personal.auroraiptv.data.models.ContentMode
import com.personal.auroraiptv.data.models.ContinueItem
import com.personal.auroraiptv.data.models.LiveChannel
import com.personal.auroraiptv.data.models.SeriesEpisode
import com.personal.auroraiptv.data.models.SeriesItem
import com.personal.auroraiptv.data.models.VodItem

sealed interface Screen {
    data object Login : Screen
    data object Landing : Screen
    data object Settings : Screen
    /**
     * A single case serves every ContentMode. Two Section values are equal only when their modes
     * match.
     */
    data class Section(val mode: ContentMode) : Screen
    data class SeriesDetail(val item: SeriesItem) : Screen
    data class VodDetail(val item: VodItem) : Screen
    data class Player(val channel: LiveChannel) : Screen
    data class VodPlayer(val item: VodItem) : Screen
    /**
     * Data class equality compares both fields, so the same episode under a different series
     * counts as a different destination.
     */
    data class EpisodePlayer(val series: SeriesItem, val episode: SeriesEpisode) : Screen
    data class ContinuePlayer(val item: ContinueItem) : Screen
}
