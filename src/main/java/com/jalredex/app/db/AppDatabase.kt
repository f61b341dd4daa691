/*
 * Keeps a local Room cache of the conversation list and of each conversation's chat messages,
 * opened once per process through a double-checked singleton built on the application context.
 * Version 2 is reached from version 1 by a migration that only creates the conversations table, so
 * chat_messages rows from version 1 are left as they are. clearLocalData empties both tables
 * through their DAOs.
 */
package com.jalredex.app.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(
    entities = [ConversationEntity::class, ChatMessageEntity::class],
    version = 2,
    exportSchema = false,
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun conversationDao(): ConversationDao
    abstract fun chatMessageDao(): ChatMessageDao

    companion object {
        /**
         * Volatile makes the instance written inside the lock visible to threads that read it
         * without locking.
         */
        @Volatile
        private var INSTANCE: AppDatabase? = null

        /**
         * Room checks the migrated table against ConversationEntity, so these columns, types and
         * NOT NULL flags must match its fields; Booleans are stored as INTEGER.
         */
        private val MIGRATION_1_2 =
            object : Migration(1, 2) {
                override fun migrate(db: SupportSQLiteDatabase) {
                    db.execSQL(
                        """
                        CREATE TABLE IF NOT EXISTS conversations (
                            conversationId INTEGER NOT NULL PRIMARY KEY,
                            kind TEXT NOT NULL,
                            name TEXT NOT NULL,
                            preview TEXT NOT NULL,
                            lastAtLabel TEXT NOT NULL,
                            lastAtRaw TEXT NOT NULL,
                            avatarPath TEXT NOT NULL,
                            pinned INTEGER NOT NULL,
                            muted INTEGER NOT NULL,
                            unread INTEGER NOT NULL,
                            groupDissolved INTEGER NOT NULL,
                            lastSeqFromServer INTEGER NOT NULL,
                            updatedAtRaw TEXT NOT NULL
                        )
                        """.trimIndent(),
                    )
                }
            }

        fun getInstance(context: Context): AppDatabase {
            return INSTANCE ?: synchronized(this) {
                // A second null check inside the lock stops two threads that both saw null from
                // each building a database.
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "jalredex_chat.db",
                ).addMigrations(MIGRATION_1_2).build().also { INSTANCE = it }
            }
        }

        /**
         * Both deletes are blocking calls, and the builder does not allow main-thread queries, so
         * this must run on a background thread.
         */
        fun clearLocalData(context: Context) {
            val db = getInstance(context)
            db.conversationDao().deleteAll()
            db.chatMessageDao().deleteAllMessages()
        }
    }
}
