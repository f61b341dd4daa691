/*
 * Turns a raw system message into a one-line Chinese summary. Known JSON kinds get a fixed
 * sentence; anything else returns trimmed.
 */
package com.jalredex.app

import com.google.gson.JsonParser

/** 系统消息摘要。 */
object SystemMessageFormat {

    fun preview(raw: String): String {
        val t = raw.trim()
        if (t.isEmpty()) return "[系统消息]"
        return try {
            // Non-JSON or non-object input throws here and is caught, returning the trimmed text.
            val o = JsonParser.parseString(t).asJsonObject
            when (o.get("kind")?.asString) {
                "group_created" -> {
                    val n = o.get("name")?.asString?.trim().orEmpty()
                    "群「${n.ifBlank { "群聊" }}」已创建"
                }
                "owner_transferred" -> {
                    // Missing ids show as "null" in the sentence.
                    val from = o.get("fromUserId")?.asInt
                    val to = o.get("toUserId")?.asInt
                    "群主已由用户 $from 转让给用户 $to"
                }
                "friend_connected" -> "你们已成为好友，打个招呼吧"
                else -> t
            }
        } catch (_: Exception) {
            t
        }
    }
}
