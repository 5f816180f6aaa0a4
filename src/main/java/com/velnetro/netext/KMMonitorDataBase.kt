/*
 * Room database for captured `NetworkEntity` rows, kept in the file "kmmonitor.db" at schema
 * version 1. `init` builds the single instance with a lifecycle callback attached. `getInstance`
 * returns it, and callers reach the table through `requestDao`.
 */
package com.velnetro.netext

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase
import app.network.db.NetworkEntity
import app.network.db.NetworkEntityDao

@Database(entities = [NetworkEntity::class], version = 1)
abstract class KMMonitorDataBase : RoomDatabase() {

    abstract fun requestDao(): NetworkEntityDao

    companion object {

        /**
         * Reading this before `init` throws `UninitializedPropertyAccessException`; calling `init`
         * again replaces it with a new database object.
         */
        private lateinit var instance: KMMonitorDataBase

        fun init(context: Context) {
            instance = Room.databaseBuilder(
                context,
                KMMonitorDataBase::class.java,
                "kmmonitor.db"
            ).addCallback(DataBaseCallBack()).build()
        }

        fun getInstance(): KMMonitorDataBase {
            return instance
        }

    }

    // The callbacks build a message that is not emitted anywhere.
    class DataBaseCallBack : RoomDatabase.Callback() {

        override fun onOpen(db: SupportSQLiteDatabase) {
            super.onOpen(db)
            val message = "onOpen $db"
        }

        override fun onCreate(db: SupportSQLiteDatabase) {
            super.onCreate(db)
            val message = "onCreate $db"
        }

        override fun onDestructiveMigration(db: SupportSQLiteDatabase) {
            super.onDestructiveMigration(db)
            val message = "onDestructiveMigration $db"
        }
    }

}
