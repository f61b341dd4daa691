/*
 * Reads and writes chat_messages rows keyed by conversation and messageId, ordered by seq. The
 * Flow queries emit again whenever the table changes. Inserts replace any row that has the same
 * key.
 */
package com.jalredex.app.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ChatMessageDao {
    @Query("SELECT * FROM chat_messages WHERE conversationId = :cid ORDER BY seq ASC")
    fun observeByConversation(cid: Int): Flow<List<ChatMessageEntity>>

    @Query("SELECT * FROM chat_messages WHERE conversationId = :cid AND messageId = :mid LIMIT 1")
    suspend fun getByMessageId(cid: Int, mid: Int): ChatMessageEntity?

    @Query("SELECT COALESCE(MAX(seq), 0) FROM chat_messages WHERE conversationId = :cid")
    suspend fun maxSeq(cid: Int): Int

    /**
     * The subquery finds each conversation's highest seq and the join returns the rows holding it.
     * If two rows in one conversation share that seq, for example both at 7, both are returned.
     */
    @Query(
        """
        SELECT m1.* FROM chat_messages m1
        INNER JOIN (
            SELECT conversationId, MAX(seq) AS ms FROM chat_messages GROUP BY conversationId
        ) m2 ON m1.conversationId = m2.conversationId AND m1.seq = m2.ms
        """
    )
    fun observeLastMessagePerConversation(): Flow<List<ChatMessageEntity>>

    /**
     * With the composite key, a row whose messageId already exists in that conversation overwrites
     * the stored seq and payload.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(rows: List<ChatMessageEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(row: ChatMessageEntity)

    @Query("DELETE FROM chat_messages WHERE conversationId = :cid AND messageId = :mid")
    suspend fun deleteByMessageId(cid: Int, mid: Int)

    @Query("DELETE FROM chat_messages WHERE conversationId = :cid")
    suspend fun deleteByConversation(cid: Int)

    /** The rows a fresh history page replaces; newer ones, sent or received meanwhile, stay. */
    @Query("DELETE FROM chat_messages WHERE conversationId = :cid AND seq <= :maxSeq")
    suspend fun deleteUpToSeq(cid: Int, maxSeq: Int)

    /**
     * Not suspend, so it blocks the caller; clearLocalData calls it.
     */
    @Query("DELETE FROM chat_messages")
    fun deleteAllMessages()
}
