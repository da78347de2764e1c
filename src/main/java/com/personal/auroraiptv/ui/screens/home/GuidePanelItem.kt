/*
 * Renders one live-channel guide row for a list index, taking its programmes and loading state
 * from collections keyed by channel id. Callbacks that need the channel are wrapped so each row
 * reports its own LiveChannel. The earlier, later, grid-focus and paywall callbacks and the
 * display settings pass through unchanged to every row.
 */
package com.personal.auroraiptv.ui.screens.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusRequester
import com.personal.auroraiptv.data.models.EpgProgramme
import com.personal.auroraiptv.data.models.EpgTimeFormat
import com.personal.auroraiptv.data.models.LiveChannel

class GuidePanelItem(
    private val items: List<LiveChannel>,
    private val focusGuideOnChannelId: String?,
    private val guideRestoreRowFocus: FocusRequester,
    private val epgByChannel: Map<String, List<EpgProgramme>>,
    private val guideWindowStart: Long,
    private val epgLoadingChannelIds: Set<String>,
    private val onChannelSelected: (LiveChannel) -> Unit,
    private val onGridFocusChanged: (Boolean) -> Unit,
    private val onChannelFocused: (LiveChannel) -> Unit,
    private val onEarlier: () -> Unit,
    private val onLater: () -> Unit,
    private val showChannelLogos: Boolean,
    private val epgTimeFormat: EpgTimeFormat,
    private val isProUser: Boolean,
    private val onShowPaywall: () -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val channel = items[index]
        // A channel missing from epgByChannel gets an empty programme list rather than null.
        // isLoading is true only while the channel's id is in epgLoadingChannelIds.
        GuideChannelRow(
            channel = channel,
            programs = epgByChannel[channel.id] ?: emptyList(),
            windowStart = guideWindowStart,
            isLoading = channel.id in epgLoadingChannelIds,
            onSelected = { onChannelSelected(channel) },
            onGridFocusChanged = onGridFocusChanged,
            onRowFocused = { onChannelFocused(channel) },
            onEarlier = onEarlier,
            onLater = onLater,
            rowFocusRequester = if (focusGuideOnChannelId == channel.id) {
                // Only the row whose id equals focusGuideOnChannelId gets guideRestoreRowFocus.
                // Every other row gets null.
                guideRestoreRowFocus
            } else {
                null
            },
            showChannelLogo = showChannelLogos,
            epgTimeFormat = epgTimeFormat,
            isProUser = isProUser,
            onShowPaywall = onShowPaywall,
        )
    }
}
