package com.quaranex.max.data.local

import androidx.room.Database
import androidx.room.RoomDatabase
import com.quaranex.max.data.local.dao.AnnouncementDao
import com.quaranex.max.data.local.dao.CreditsDao
import com.quaranex.max.data.local.dao.PlayerHistoryDao
import com.quaranex.max.data.local.dao.PlayerHistoryDao_Impl
import com.quaranex.max.data.local.eneity.Credits
import com.quaranex.max.data.local.eneity.PlayerHistory
import com.quaranex.max.entity.response.AnnouncementBean

@Database(entities = [PlayerHistory::class, Credits::class, AnnouncementBean::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {

    // The hand-written PlayerHistoryDao_Impl is the history DAO, so Room is not asked to generate one.
    private val playerHistoryDao by lazy { PlayerHistoryDao_Impl(this) }

    fun playerHistoryDao(): PlayerHistoryDao = playerHistoryDao

    abstract fun creditsDao(): CreditsDao

    abstract fun announcementDao(): AnnouncementDao
}
