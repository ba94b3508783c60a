/*
 * Provides one process-wide Room database for the app_rules table. It is built on the first
 * getDatabase call and reused afterwards, and callers reach the rules through appRuleDao().
 */
package com.example.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [AppRuleEntity::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun appRuleDao(): AppRuleDao

    companion object {
        @Volatile
        private var INSTANCE: AppDatabase? = null

        fun getDatabase(context: Context): AppDatabase {
            return INSTANCE ?: synchronized(this) {
                // Device-protected storage lets the database open before the user first unlocks
                // the device after boot, so rules can be read early.
                val deviceProtectedContext = context.applicationContext.createDeviceProtectedStorageContext()
                // A version change with no migration drops and recreates app_rules, which loses
                // every stored rule.
                val instance = Room.databaseBuilder(
                    deviceProtectedContext,
                    AppDatabase::class.java,
                    "stay_awake_tv_database"
                )
                .fallbackToDestructiveMigration()
                .build()
                INSTANCE = instance
                instance
            }
        }
    }
}
