package com.personal.auroraiptv.ui.screens.home

/**
 * Requests focus on the selected season chip, ignoring failures.
 */
class RequestChipFocusAction(
    private val scope: androidx.compose.foundation.lazy.LazyItemScope,
    private val requester: androidx.compose.ui.focus.FocusRequester
) : () -> Unit {
    override fun invoke() {
        // Any exception from requestFocus, such as an unattached requester, is swallowed.
        runCatching { requester.requestFocus() }
    }
}
