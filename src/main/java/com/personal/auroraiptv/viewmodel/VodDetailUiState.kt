/*
 * Detail-screen state for one VOD item, loading until filled.
 */
package com.personal.auroraiptv.viewmodel

import com.personal.auroraiptv.data.models.VodItem

data class VodDetailUiState(
    val item: VodItem? = null,
    val isLoading: Boolean = true,
    val error: String? = null,
)
