/*
 * Keeps fixed composable lambdas for the home screen: text for the search field and the channel
 * column, skeleton placeholders for lazy lists and grids, and a faint box shown while a poster
 * image loads. As object values they are created once and reused on each recomposition.
 */
package com.personal.auroraiptv.ui.screens.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImageScope

internal object ComposableSingletonsHomeScreen {
    internal val searchLabel: @Composable () -> Unit = {
        Text("Search channels")
    }

    internal val searchPlaceholder: @Composable () -> Unit = {
        Text("Search")
    }

    internal val channelColumnHeader: @Composable () -> Unit = {
        Text("Channel")
    }

    /**
     * The Int is the item index passed in by the lazy list and is ignored, so every placeholder
     * row looks the same.
     */
    internal val guideSkeletonRow: @Composable LazyItemScope.(Int) -> Unit = {
        GuideSkeletonRow()
    }

    internal val posterSkeleton: @Composable LazyGridItemScope.(Int) -> Unit = {
        PosterSkeleton()
    }

    /**
     * Fills the image area with white at 4% alpha while Coil reports the loading state; the state
     * argument is not read.
     */
    internal val posterImageLoading: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit = {
        Box(
            modifier = Modifier.fillMaxSize()
                .background(Color.White.copy(alpha = 0.04f)),
        )
    }
}
