/*
 * Turns timestamp strings into short local wall-clock labels. parseToLocal tries three parse forms
 * and converts the result to the device zone. The public formatters then pick a pattern from how
 * the date relates to today, and fall back to the raw text when parsing fails.
 */
package com.jalredex.app

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

object TimeFormats {
  private val sqlNoTz: DateTimeFormatter =
    DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.US)

  private val hm: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm", Locale.getDefault())
  private val monthDayHm: DateTimeFormatter = DateTimeFormatter.ofPattern("M月d日 HH:mm", Locale.getDefault())
  private val full: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", Locale.getDefault())

  /** Local wall time: today HH:mm, yesterday prefixed, same year month/day, otherwise full date. */
  fun formatDetail(raw: String): String {
    val s = raw.trim()
    if (s.isEmpty()) return ""
    val zone = ZoneId.systemDefault()
    val ldt = parseToLocal(s, zone) ?: return s
    val today = LocalDate.now(zone)
    val d = ldt.toLocalDate()
    return when {
      d == today -> ldt.format(hm)
      d == today.minusDays(1) -> "昨天 ${ldt.format(hm)}"
      // Dates in the same calendar year that are older than yesterday fall here, and so do future
      // dates in this year.
      d.year == today.year -> ldt.format(monthDayHm)
      else -> ldt.format(full)
    }
  }

  /** Same format as [formatDetail]. */
  fun formatConversationPreview(raw: String): String = formatDetail(raw)

  /** Clock time HH:mm; unparseable input is cut to 16 characters. */
  fun formatCommentShort(raw: String): String {
    val s = raw.trim()
    if (s.isEmpty()) return ""
    val zone = ZoneId.systemDefault()
    val ldt = parseToLocal(s, zone) ?: return s.take(16)
    return ldt.format(hm)
  }

  private fun parseToLocal(raw: String, zone: ZoneId): LocalDateTime? {
    // Order matters: text that carries an offset or zone keeps its own instant, and only zone-less
    // forms are read as UTC.
    return try {
      ZonedDateTime.parse(raw).withZoneSameInstant(zone).toLocalDateTime()
    } catch (_: Exception) {
      try {
        // "YYYY-MM-DD HH:MM:SS" without zone, treated as UTC
        val sql = raw.take(19)
        LocalDateTime.parse(sql, sqlNoTz).atZone(ZoneOffset.UTC).withZoneSameInstant(zone).toLocalDateTime()
      } catch (_: Exception) {
        try {
          // Handles the ISO local form with a 'T' separator.
          LocalDateTime.parse(raw).atZone(ZoneOffset.UTC).withZoneSameInstant(zone).toLocalDateTime()
        } catch (_: Exception) {
          null
        }
      }
    }
  }
}
