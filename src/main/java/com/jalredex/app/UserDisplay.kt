/*
 * Chooses which name and numeric ID to show for a user, and rewrites selected API error texts into
 * localized messages. Every name fallback uses the padded ID.
 */
package com.jalredex.app

import android.content.Context

/** 公开身份不暴露邮箱 / 手机号；展示 [R.string.create_group_member_fallback]。 */
object UserDisplay {
  /**
   * Pads to six digits: 42 becomes 000042, 1234567 keeps all seven, and zero or negative gives all
   * zeros.
   */
  fun formatUserId(userId: Int): String =
    if (userId <= 0) "000000" else userId.toString().padStart(6, '0')

  fun isValidPublicUserId(userId: Int): Boolean = userId in 100000..999999

  fun isPrivateAccountToken(value: String): Boolean {
    val v = value.trim()
    // Empty values count as private, so callers fall back to the ID label.
    if (v.isEmpty()) return true
    if (v.startsWith("email:", ignoreCase = true)) return true
    if (v.contains('@')) return true
    // A value of exactly 11 digits is treated as a phone number.
    if (v.length == 11 && v.all { it.isDigit() }) return true
    return false
  }

  fun publicTitle(
    context: Context,
    remark: String,
    nickname: String,
    userId: Int,
  ): String =
    remark.ifEmpty { nickname }.ifEmpty {
      context.getString(R.string.create_group_member_fallback, formatUserId(userId))
    }

  fun publicSubtitle(
    title: String,
    remark: String,
    nickname: String,
  ): String {
    // Without a remark, a publicTitle title is already the nickname, so there is no subtitle. With
    // a remark, the nickname shows only if it differs from the title.
    if (remark.isEmpty()) return ""
    if (nickname.isNotEmpty() && nickname != title) return nickname
    return ""
  }

  fun publicNameOrFallback(
    context: Context,
    raw: String?,
    userId: Int,
  ): String {
    val t = raw?.trim().orEmpty()
    if (t.isNotEmpty() && !isPrivateAccountToken(t)) return t
    return context.getString(R.string.create_group_member_fallback, formatUserId(userId))
  }

  /** 粗略判断：'@' 既不在开头也不在结尾。 */
  fun looksLikeEmail(raw: String): Boolean {
    val t = raw.trim()
    return t.contains('@') && t.indexOf('@') in 1 until t.length - 1
  }

  fun mapApiError(
    context: Context,
    raw: String?,
  ): String {
    if (raw.isNullOrBlank()) return context.getString(R.string.error_generic)
    // Phone-related messages are replaced by the enter-valid-email prompt, and any other text is
    // returned as given.
    if (raw.contains("手机号") || raw.contains("INVALID_PHONE") || raw.contains("大陆 11 位")) {
      return context.getString(R.string.enter_valid_email)
    }
    if (raw.contains("toPhone")) return context.getString(R.string.enter_valid_email)
    return raw
  }
}
