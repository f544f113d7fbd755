package com.quaranex.max.cache

import android.content.Context
import coil3.ImageLoader
import coil3.disk.DiskCache
import coil3.disk.directory
import coil3.network.okhttp.OkHttpNetworkFetcherFactory
import coil3.request.ImageRequest
import coil3.request.crossfade

/**
 * Image loading with a disk cache of its own, so pictures stay after the app restarts.
 */
object ImageCache {

    @Volatile
    private var imageLoader: ImageLoader? = null

    /** The request AsyncImage takes for url. */
    fun transformedImage(context: Context, url: String): Any =
        ImageRequest.Builder(context)
            .data(url)
            .crossfade(true)
            .build()

    /** One loader for the app, fetching through OkHttp into cacheDir/image_cache. */
    fun cacheImageLoader(context: Context): ImageLoader =
        imageLoader ?: synchronized(this) {
            imageLoader ?: ImageLoader.Builder(context.applicationContext)
                .components { add(OkHttpNetworkFetcherFactory()) }
                .diskCache {
                    DiskCache.Builder()
                        .directory(context.applicationContext.cacheDir.resolve("image_cache"))
                        .build()
                }
                .crossfade(true)
                .build()
                .also { imageLoader = it }
        }
}
