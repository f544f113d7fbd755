package com.example.banner.utils

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import coil3.compose.AsyncImage
import java.io.File

/**
 * 加载一张图片：网络地址、@DrawableRes 资源 id 或本地文件路径
 */
@Composable
fun ImageLoader(data: Any?, modifier: Modifier = Modifier, contentScale: ContentScale = ContentScale.Crop) {
    AsyncImage(
        model = if (data is String && data.startsWith("/")) File(data) else data,
        contentDescription = null,
        modifier = modifier,
        contentScale = contentScale
    )
}
