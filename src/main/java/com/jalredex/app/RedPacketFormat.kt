/*
 * Reads red packet message content, which is either a JSON object carrying packetId and greeting
 * or plain text, and formats cent amounts for display.
 */
package com.jalredex.app

import com.google.gson.JsonParser

object RedPacketFormat {
    fun packetIdFromContent(content: String): Int? {
        val raw = content.trim()
        // Non-JSON text has no packet id.
        if (!raw.startsWith("{")) return null
        return try {
            JsonParser.parseString(raw).asJsonObject.get("packetId")?.takeIf { !it.isJsonNull }?.asInt
        } catch (e: Exception) {
            null
        }
    }

    fun greetingFromContent(content: String): String {
        val raw = content.trim()
        // Plain text is its own greeting. Blank text, a missing greeting or malformed JSON falls
        // back to the default.
        if (!raw.startsWith("{")) return content.ifBlank { "恭喜发财，大吉大利" }
        return try {
            val o = JsonParser.parseString(raw).asJsonObject
            o.get("greeting")?.takeIf { !it.isJsonNull }?.asString?.trim()?.takeIf { it.isNotEmpty() }
                ?: "恭喜发财，大吉大利"
        } catch (e: Exception) {
            "恭喜发财，大吉大利"
        }
    }

    fun inboxPreview(content: String): String {
        val g = greetingFromContent(content)
        return "[星路红包] $g"
    }

    fun yuanFromCents(cents: Int): String {
        // Both parts are taken as absolute values and the sign is added once, so −5 cents does not
        // become "-0.-5".
        val y = kotlin.math.abs(cents / 100)
        // 1234 gives "12.34", 500 gives "5", 5 gives "0.05", and -5 gives "-0.05".
        val f = kotlin.math.abs(cents % 100)
        val sign = if (cents < 0) "-" else ""
        return if (f == 0) "$sign$y" else "$sign$y.${f.toString().padStart(2, '0')}"
    }
}
