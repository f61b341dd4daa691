package com.jalredex.app.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/** 会话列表本地缓存，可整表替换。 */
@Entity(tableName = "conversations")
data class ConversationEntity(
    @PrimaryKey val conversationId: Int,
    val kind: String,
    val name: String,
    val preview: String,
    val lastAtLabel: String,
    val lastAtRaw: String,
    val avatarPath: String,
    val pinned: Boolean,
    val muted: Boolean,
    val unread: Int,
    val groupDissolved: Boolean,
    val lastSeqFromServer: Int,
    val updatedAtRaw: String,
)
