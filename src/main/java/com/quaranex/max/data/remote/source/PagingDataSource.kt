package com.quaranex.max.data.remote.source

import androidx.paging.PagingSource
import androidx.paging.PagingState
import com.quaranex.max.entity.response.PagingBean
import kotlin.coroutines.cancellation.CancellationException

/**
 * Pages numbered from 1, each fetched by [loader]. The last page is the server's totalPage or the
 * first empty one; a failure is the load's error as thrown, so callers can tell its kind.
 */
class PagingDataSource<T : Any>(
    private val loader: suspend (page: Int) -> PagingBean<T>
) : PagingSource<Int, T>() {

    override suspend fun load(params: LoadParams<Int>): LoadResult<Int, T> {
        val page = params.key ?: 1
        return try {
            val bean = loader(page)
            LoadResult.Page(
                data = bean.list,
                prevKey = if (page > 1) page - 1 else null,
                nextKey = if (page >= bean.totalPage || bean.list.isEmpty()) null else page + 1
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            LoadResult.Error(e)
        }
    }

    // A refresh starts again from the first page.
    override fun getRefreshKey(state: PagingState<Int, T>): Int? = null
}
