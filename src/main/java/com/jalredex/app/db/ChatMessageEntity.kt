/*
 * Stores one message per row, with a key on conversation and messageId. The (conversationId, seq)
 * index serves the ordered and seq-range queries.
 */
package com.jalredex.app.db

import androidx.room.Entity
import androidx.room.Index

/** 单条会话消息；[jsonPayload] 为消息内容的 JSON 字符串。 */
@Entity(
    tableName = "chat_messages",
    primaryKeys = ["conversationId", "messageId"],
    indices = [Index(value = ["conversationId", "seq"]),],
)
data class ChatMessageEntity(
    val conversationId: Int,
    val seq: Int,
    val messageId: Int,
    val jsonPayload: String,
)
