/*
 * Caches the conversation list with blocking calls. replaceAll swaps the whole table in one
 * transaction.
 */
package com.jalredex.app.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

@Dao
interface ConversationDao {
    /**
     * lastAtRaw is compared as text, so it follows time only if its strings sort that way.
     */
    @Query(
        """
        SELECT * FROM conversations
        ORDER BY pinned DESC, lastAtRaw DESC, conversationId ASC
        """
    )
    fun getAllSorted(): List<ConversationEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsertAll(rows: List<ConversationEntity>)

    @Query("DELETE FROM conversations")
    fun deleteAll()

    @Transaction
    fun replaceAll(rows: List<ConversationEntity>) {
        deleteAll()
        if (rows.isNotEmpty()) {
            upsertAll(rows)
        }
    }
}
