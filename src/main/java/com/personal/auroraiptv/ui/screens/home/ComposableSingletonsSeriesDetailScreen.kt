/*
 * Provides composable lambdas for the series detail screen, shaped as AnimatedContent bodies so
 * the cover, title and plot can transition when their values change. Cover and plot take nullable
 * values and draw nothing when null or blank, leaving the animated slot empty, while the title is
 * always drawn. A bare full-size box stands in while a Coil image is loading.
 */
package com.personal.auroraiptv.ui.screens.home

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import coil.compose.AsyncImage
import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImageScope

internal object ComposableSingletonsSeriesDetailScreen {
    /**
     * A null, empty or whitespace-only cover URL skips AsyncImage entirely; otherwise the image is
     * cropped to fill the whole container.
     */
    internal val coverContent: @Composable AnimatedContentScope.(String?) -> Unit = { cover ->
        if (!cover.isNullOrBlank()) {
            AsyncImage(
                model = cover,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )
        }
    }

    /**
     * An empty full-size box holds the image slot's size during loading without drawing any fill.
     */
    internal val imageLoading: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit = {
        Box(modifier = Modifier.fillMaxSize())
    }

    /**
     * The title is capped at two lines and ends with an ellipsis past that.
     */
    internal val titleContent: @Composable AnimatedContentScope.(String) -> Unit = { t ->
        Text(
            text = t,
            color = Color.White,
            fontWeight = FontWeight.Bold,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.titleLarge,
        )
    }

    /**
     * Plot text is dimmed to 65% white and cut at five lines with an ellipsis.
     */
    internal val plotContent: @Composable AnimatedContentScope.(String?) -> Unit = { plot ->
        if (!plot.isNullOrBlank()) {
            Text(
                text = plot,
                color = Color.White.copy(alpha = 0.65f),
                maxLines = 5,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
