/*
 * Shows a clickable banner image by rejecting null data, clipping a Box to the given shape and
 * passing the data to ImageLoader.
 */
package com.example.banner.ui

import android.util.Log
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.example.banner.utils.ImageLoader

@Composable
fun <T> BannerCard(
    data: T,
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(10.dp),
    contentScale: ContentScale, aspectRatio: Float = 2f,
    onBannerClick: () -> Unit
) {
    // T may be nullable in the signature, so null data fails here before any layout.
    if (data == null) throw NullPointerException("Url or imgRes or filePath must have a not for empty.")
    Log.w("TAG", "BannerCard: $data")
    Box(
        modifier = modifier.clip(shape)
    ) {
        // Width fills the Box and height follows aspectRatio, so the default 2f turns a 300dp
        // width into 150dp; the clickable modifier sits on the image.
        ImageLoader(
            data, modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    onBannerClick()
                }
                .aspectRatio(aspectRatio, matchHeightConstraintsFirst = false), contentScale
        )


    }
}
