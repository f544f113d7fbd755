package com.quaranex.max.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.quaranex.max.data.local.eneity.Credits

@Dao
interface CreditsDao {

    @Query("SELECT * FROM credits WHERE vodId = :vodId")
    suspend fun getCreditsBy(vodId: Int): Credits?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertOrReplace(credits: Credits)
}
