package com.quaranex.max.data.local.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.quaranex.max.entity.response.AnnouncementBean

/**
 * The announcements kept on the device, with their read state (unread 1, read 0).
 */
@Dao
interface AnnouncementDao {

    @Query("SELECT COUNT(*) FROM announcement WHERE unread = 1")
    suspend fun getUnreadAnnouncement(): Int

    @Query("SELECT * FROM announcement ORDER BY isTop DESC, createdAt DESC")
    suspend fun getAllAnnouncement(): List<AnnouncementBean>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAnnouncement(bean: AnnouncementBean)

    @Update
    suspend fun updateAnnouncement(bean: AnnouncementBean)

    @Delete
    suspend fun deleteAnnouncement(list: List<AnnouncementBean>)

    @Query("UPDATE announcement SET unread = 0")
    suspend fun updateAllReadState()

    @Query("UPDATE announcement SET unread = 0 WHERE id = :id")
    suspend fun updateReadState(id: Int)
}
