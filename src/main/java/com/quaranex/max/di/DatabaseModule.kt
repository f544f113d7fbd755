package com.quaranex.max.di

import android.content.Context
import androidx.room.Room
import com.quaranex.max.data.local.AppDatabase
import com.quaranex.max.data.local.dao.AnnouncementDao
import com.quaranex.max.data.local.dao.CreditsDao
import com.quaranex.max.data.local.dao.PlayerHistoryDao
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object DatabaseModule {

    @Provides
    @Singleton
    fun provideDatabase(@ApplicationContext context: Context): AppDatabase =
        Room.databaseBuilder(context, AppDatabase::class.java, "max.db").build()

    @Provides
    fun providePlayerHistoryDao(db: AppDatabase): PlayerHistoryDao = db.playerHistoryDao()

    @Provides
    fun provideCreditsDao(db: AppDatabase): CreditsDao = db.creditsDao()

    @Provides
    fun provideAnnouncementDao(db: AppDatabase): AnnouncementDao = db.announcementDao()
}
