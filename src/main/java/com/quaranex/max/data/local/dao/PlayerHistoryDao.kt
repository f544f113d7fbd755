package com.quaranex.max.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.quaranex.max.data.local.eneity.PlayerHistory
import kotlinx.coroutines.flow.Flow

/**
 * The play_history table. Its implementation is the hand-written PlayerHistoryDao_Impl, which
 * AppDatabase hands out.
 */
@Dao
interface PlayerHistoryDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertHistory(history: PlayerHistory): Long

    @Update
    suspend fun updateHistory(history: PlayerHistory): Int

    @Query("SELECT * FROM play_history ORDER BY updateTime DESC")
    fun getAllHistoriesFlow(): Flow<List<PlayerHistory>>

    @Query("SELECT * FROM play_history ORDER BY updateTime DESC")
    suspend fun getAllHistories(): List<PlayerHistory>

    @Query("SELECT flag FROM play_history WHERE vodId = :vodId")
    suspend fun queryFavoriteState(vodId: Int): Int?

    @Query("SELECT * FROM play_history WHERE vodId = :vodId")
    suspend fun getHistoryByVodId(vodId: Int): PlayerHistory?

    @Query("SELECT * FROM play_history WHERE id = :id")
    suspend fun getHistoryById(id: Int): PlayerHistory?

    @Query("DELETE FROM play_history WHERE vodId = :vodId")
    suspend fun deleteHistoryByVodId(vodId: Int): Int

    @Query("DELETE FROM play_history WHERE id = :id")
    suspend fun deleteHistoryById(id: Int): Int

    @Query("DELETE FROM play_history")
    suspend fun deleteAllHistories()
}
