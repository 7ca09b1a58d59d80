/*
 * Room database holding the TaskSpecEntity and TaskRecordEntity tables at schema version 1 in
 * gsc_downloader.db, with one DAO per table. getInstance lazily builds a single shared instance
 * using double-checked locking.
 */
package com.calvalio.lib.downloader.internal.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [
        TaskSpecEntity::class,
        TaskRecordEntity::class
    ], version = VERSION_1, exportSchema = false
)
internal abstract class DownloadDatabase : RoomDatabase() {
    abstract fun downloadDao(): DownloadDao

    abstract fun taskRecordDao(): TaskRecordDao

    companion object {
        const val DB_NAME = "gsc_downloader.db"

        @Volatile
        private var INSTANCE: DownloadDatabase? = null
        fun getInstance(context: Context): DownloadDatabase {
            return INSTANCE ?: synchronized(this) {
                // The check is repeated under the lock, so two threads that both saw null build
                // only one instance.
                INSTANCE ?: buildDatabase(context).also { INSTANCE = it }
            }
        }

        private fun buildDatabase(context: Context): DownloadDatabase {
            // The application context keeps the singleton from holding on to a shorter-lived
            // context.
            val ctx = context.applicationContext
            return Room.databaseBuilder(ctx, DownloadDatabase::class.java, DB_NAME).build()
        }
    }
}

internal const val VERSION_1 = 1
