/*
 * Room queries over network_entity: list newest first, clear all, and insert one record.
 */
package app.network.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface NetworkEntityDao {
    @Query("SELECT * from network_entity  ORDER BY id DESC ")
    suspend fun getAll(): List<NetworkEntity>?

    @Query("delete from network_entity")
    suspend fun deleteAll()

    /**
     * Returns the new row id; because id is 0, each insert adds a row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(record: NetworkEntity): Long
}
