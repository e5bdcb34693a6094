/*
 * Models an image preview's state: loading, failed, or loaded with its bitmap.
 */
package com.welterex.neo.frontend.chat.presentation.component.message

import androidx.compose.ui.graphics.ImageBitmap

internal sealed interface PreviewStatus {
    data object Loading : PreviewStatus

    data object Failed : PreviewStatus

    data class Loaded(
        val bitmap: ImageBitmap,
    ) : PreviewStatus
}
