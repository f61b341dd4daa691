/*
 * Turns a conversation-list JSON array into ConvRow display rows and ConversationEntity records,
 * and converts between rows and entities. parseApiItem does all field extraction and fallbacks.
 * apiItemsToEntities reads the raw timestamps a second time, so each entity keeps the unformatted
 * times next to the formatted label. entityToConvRow has no place for lastAtRaw or updatedAtRaw,
 * so converting an entity back to a row drops them.
 */
package com.jalredex.app.db

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.jalredex.app.TimeFormats

object ConversationMappers {
    data class ConvRow(
        val cid: Int,
        val kind: String,
        val name: String,
        val preview: String,
        val lastAtLabel: String,
        val avatarPath: String,
        val pinned: Boolean,
        val muted: Boolean,
        val unread: Int,
        val groupDissolved: Boolean,
        val lastSeqFromServer: Int,
    )

    /**
     * Items that parseApiItem rejects are skipped. An element that is not a JSON object makes
     * asJsonObject throw.
     */
    fun parseApiItems(items: JsonArray): List<ConvRow> =
        items.mapNotNull { parseApiItem(it.asJsonObject) }

    fun parseApiItem(o: JsonObject): ConvRow? {
        // Without a conversationId the item has no key and is rejected.
        val cid = o["conversationId"]?.asInt ?: return null
        val kind = o["kind"]?.asString.orEmpty()
        val t =
            when (kind) {
                "direct" -> {
                    val title = o["title"]?.asString?.trim().orEmpty()
                    val p = o["peerUserId"]?.asInt
                    // With a blank title, peerUserId 42 gives "用户 42". With no peer id the name is
                    // just "用户".
                    if (title.isEmpty()) p?.let { "用户 $it" } ?: "用户" else title
                }
                "group" -> o["name"]?.asString?.trim().orEmpty().ifBlank { "群聊" }
                else -> "会话 $cid"
            }
        // A lastMessage that is JSON null or a primitive is treated as absent.
        val lm = o["lastMessage"]?.takeIf { it.isJsonObject }?.asJsonObject
        // chatPreview wins when it is non-empty after trimming. Otherwise lastMessage.preview is
        // used, or an empty string.
        val preview =
            o["chatPreview"]?.takeUnless { it.isJsonNull }?.asString?.trim().orEmpty().ifEmpty {
                lm?.get("preview")?.takeUnless { e -> e.isJsonNull }?.asString?.trim().orEmpty()
            }
        // lastMessage.at is preferred, then updatedAt. The formatter may receive an empty string.
        val atRaw =
            lm?.get("at")?.takeUnless { it.isJsonNull }?.asString?.trim().orEmpty().ifBlank {
                o["updatedAt"]?.takeUnless { it.isJsonNull }?.asString?.trim().orEmpty()
            }
        val lastAtLabel = TimeFormats.formatConversationPreview(atRaw)
        val unread = o["unreadCount"]?.asInt ?: 0
        val pinned = o["pinned"]?.asBoolean ?: false
        val muted = o["muted"]?.asBoolean ?: false
        val av = o["avatarUrl"]?.takeUnless { it.isJsonNull }?.asString?.trim().orEmpty()
        val dissolvedAt = o["dissolvedAt"]?.takeUnless { it.isJsonNull }?.asString?.trim().orEmpty()
        // A dissolvedAt on a direct conversation is ignored.
        val groupDissolved = kind == "group" && dissolvedAt.isNotEmpty()
        // Defaults to 0 when lastMessage or its seq is missing.
        val lastSeqFromServer = lm?.get("seq")?.takeUnless { it.isJsonNull }?.asInt ?: 0
        return ConvRow(cid, kind, t, preview, lastAtLabel, av, pinned, muted, unread, groupDissolved, lastSeqFromServer)
    }

    fun convRowToEntity(
        row: ConvRow,
        lastAtRaw: String,
        updatedAtRaw: String,
    ): ConversationEntity =
        ConversationEntity(
            conversationId = row.cid,
            kind = row.kind,
            name = row.name,
            preview = row.preview,
            lastAtLabel = row.lastAtLabel,
            lastAtRaw = lastAtRaw,
            avatarPath = row.avatarPath,
            pinned = row.pinned,
            muted = row.muted,
            unread = row.unread,
            groupDissolved = row.groupDissolved,
            lastSeqFromServer = row.lastSeqFromServer,
            updatedAtRaw = updatedAtRaw,
        )

    fun entityToConvRow(e: ConversationEntity): ConvRow =
        ConvRow(
            cid = e.conversationId,
            kind = e.kind,
            name = e.name,
            preview = e.preview,
            lastAtLabel = e.lastAtLabel,
            avatarPath = e.avatarPath,
            pinned = e.pinned,
            muted = e.muted,
            unread = e.unread,
            groupDissolved = e.groupDissolved,
            lastSeqFromServer = e.lastSeqFromServer,
        )

    fun apiItemsToEntities(items: JsonArray): List<ConversationEntity> {
        // Sized for every input element, though skipped items leave the list shorter.
        val out = ArrayList<ConversationEntity>(items.size())
        for (el in items) {
            val o = el.asJsonObject
            val row = parseApiItem(o) ?: continue
            val lm = o["lastMessage"]?.takeIf { it.isJsonObject }?.asJsonObject
            val updatedAtRaw = o["updatedAt"]?.takeUnless { it.isJsonNull }?.asString?.trim().orEmpty()
            // This repeats the fallback used for lastAtLabel, so lastAtRaw comes from the same
            // source as the label.
            val atRaw = lm?.get("at")?.takeUnless { it.isJsonNull }?.asString?.trim().orEmpty().ifBlank { updatedAtRaw }
            out.add(convRowToEntity(row, atRaw, updatedAtRaw))
        }
        return out
    }
}
