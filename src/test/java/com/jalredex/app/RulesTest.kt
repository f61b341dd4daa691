/*
 * Pins down the rules the UI rests on, running under a plain Application so no app start-up runs.
 * The areas are Api error messages and token refresh against a local HttpServer, and local time
 * labels. They also include user display names and ids, red packet content and cents, system
 * message previews, and conversation item mapping. withServer points jalredex.baseUrl at a
 * throwaway server, re-inits Api and restores the property afterwards. Tests that depend on the
 * time zone set the default and restore it in finally.
 */
package com.jalredex.app

import android.app.Application
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.jalredex.app.api.Api
import com.jalredex.app.db.ConversationMappers
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetSocketAddress
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The rules the jobs rest on: Api errors and refresh, formats, display names, conversation mapping. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RulesTest {
  private val ctx get() = RuntimeEnvironment.getApplication()

  /** Runs [block] against a local HTTP server answering each request with [answer]; returns the requests seen. */
  private fun withServer(
    answer: (path: String, auth: String?, body: String) -> Pair<Int, String>,
    block: () -> Unit,
  ): List<String> {
    // A synchronized list, because the handler adds from the server's thread while the test thread
    // reads.
    val seen = java.util.Collections.synchronizedList(ArrayList<String>())
    // Port 0 takes any free port, and backlog 0 uses the system default.
    val srv = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    srv.createContext("/") { ex ->
      val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
      val auth = ex.requestHeaders.getFirst("Authorization")
      // One entry per request: path, Authorization header (null when absent) and body. An empty
      // body leaves a trailing space, as the refresh test's expected list shows.
      seen.add("${ex.requestURI.path} $auth $body")
      val (code, text) = answer(ex.requestURI.path, auth, body)
      val bytes = text.toByteArray()
      // A length of -1 means no response body, so an empty answer such as the 502 case closes the
      // exchange without writing.
      ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
      if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) } else ex.close()
    }
    srv.start()
    // The earlier value, which StandIn may have set in the same JVM, is restored or cleared in
    // finally.
    val old = System.getProperty("jalredex.baseUrl")
    System.setProperty("jalredex.baseUrl", "http://127.0.0.1:${srv.address.port}")
    try {
      // Api is initialised only after the property points at this server.
      Api.init(ctx)
      block()
    } finally {
      if (old == null) System.clearProperty("jalredex.baseUrl") else System.setProperty("jalredex.baseUrl", old)
      srv.stop(0)
    }
    return seen
  }

  /**
   * fail throws an AssertionError, not an IOException, so a call that does not fail escapes the
   * catch and fails the test.
   */
  private fun errorOf(call: () -> Unit): String? =
    try {
      call()
      fail("expected IOException")
      null
    } catch (e: IOException) {
      e.message
    }

  @Test
  fun apiErrorMessagesComeFromTheBodyInOrder() {
    // The cases order the sources of the message. A nested error.message beats the top-level one
    // (/a), then an error string (/b), then a top-level message (/c), then a raw body (/d). An
    // empty body gives "HTTP <code>" (/e).
    val bodies = mapOf(
      "/a" to (400 to """{"error":{"code":"X","message":"昵称太长"},"message":"no"}"""),
      "/b" to (403 to """{"error":"不允许","message":"no"}"""),
      "/c" to (404 to """{"message":"不存在"}"""),
      "/d" to (500 to "服务器坏了"),
      "/e" to (502 to ""),
      "/ok" to (200 to "[1,2]"),
    )
    withServer({ p, _, _ -> bodies.getValue(p) }) {
      assertEquals("昵称太长", errorOf { Api.getPublic("/a") })
      assertEquals("不允许", errorOf { Api.post("/b", null, null) })
      assertEquals("不存在", errorOf { Api.patch("/c", mapOf("x" to 1), null) })
      assertEquals("服务器坏了", errorOf { Api.delete("/d", null) })
      assertEquals("HTTP 502", errorOf { Api.getPublic("/e") })
      // A 2xx body that is not an object reads as an empty object.
      assertEquals(JsonObject(), Api.getPublic("/ok"))
    }
  }

  @Test
  fun expiredTokenIsRefreshedOnceAndTheCallReplayed() {
    Session.saveTokens(ctx, "old", "r1")
    var refreshOk = true
    var secondTry401 = false
    // Refresh succeeds only while refreshOk is true and the body carries r1. Other paths echo the
    // body only for "Bearer new" while secondTry401 is false, and answer 401 otherwise.
    val seen = withServer({ p, auth, body ->
      when {
        p == "/v1/auth/refresh" ->
          if (refreshOk && body.contains("\"r1\"")) 200 to """{"accessToken":"new"}""" else 401 to """{"error":{"message":"refresh 失效"}}"""
        auth == "Bearer new" && !secondTry401 -> 200 to """{"echo":$body}"""
        else -> 401 to """{"error":{"message":"登录已过期"}}"""
      }
    }) {
      // 401, refresh, then the same body is sent again with the new token.
      val r = Api.post("/v1/x", mapOf("k" to "v"), "old")
      assertEquals("v", r.getAsJsonObject("echo")["k"].asString)
      assertEquals("new", Session.token(ctx))
      // A second 401 after a good refresh is an error, with no further refresh.
      secondTry401 = true
      // For /v1/y the refresh succeeds but the replay is refused, so the error is the replay's
      // message.
      assertEquals("登录已过期", errorOf { Api.get("/v1/y", "new") })
      // A failed refresh leaves the first 401's message, and the stored token.
      refreshOk = false
      // With refresh failing, the message is the first 401's, not the refresh's own "refresh 失效".
      assertEquals("登录已过期", errorOf { Api.get("/v1/z", "new") })
      assertEquals("new", Session.token(ctx))
      // A public call never refreshes.
      assertEquals("登录已过期", errorOf { Api.getPublic("/v1/p") })
    }
    // The exact order shows one refresh with r1 and at most one replay per failed call. /v1/z is
    // not replayed because its refresh failed, and /v1/p sends no Authorization header.
    assertEquals(
      listOf(
        "/v1/x Bearer old {\"k\":\"v\"}", "/v1/auth/refresh null {\"refreshToken\":\"r1\"}", "/v1/x Bearer new {\"k\":\"v\"}",
        "/v1/y Bearer new ", "/v1/auth/refresh null {\"refreshToken\":\"r1\"}", "/v1/y Bearer new ",
        "/v1/z Bearer new ", "/v1/auth/refresh null {\"refreshToken\":\"r1\"}",
        "/v1/p null ",
      ),
      seen,
    )
  }

  @Test
  fun timeLabelsByDayInLocalTimeFromUtcForms() {
    val saved = TimeZone.getDefault()
    // Fixed at UTC+8 so the expected labels are stable: 05:06 UTC shows as 13:06.
    TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"))
    try {
      val zone = ZoneId.systemDefault()
      // Gives the UTC instant of local hh:05 on day d, so a correct label shows hh:05 again.
      fun utcOf(d: LocalDate, hh: Int) = d.atTime(hh, 5).atZone(zone).withZoneSameInstant(ZoneOffset.UTC)
      val today = LocalDate.now(zone)
      assertEquals("12:05", TimeFormats.formatDetail(utcOf(today, 12).toString()))
      assertEquals("昨天 09:05", TimeFormats.formatConversationPreview(utcOf(today.minusDays(1), 9).toString()))
      val earlier = today.minusDays(3)
      val earlierLabel = TimeFormats.formatDetail(utcOf(earlier, 23).toString())
      // Three days ago falls in the previous year in early January, and then the label switches to
      // an ISO date.
      if (earlier.year == today.year) assertEquals("${earlier.monthValue}月${earlier.dayOfMonth}日 23:05", earlierLabel)
      else assertEquals("$earlier 23:05", earlierLabel)
      // Zone-less forms are UTC; an explicit offset is honoured.
      assertEquals("2020-03-04 13:06", TimeFormats.formatDetail("2020-03-04 05:06:07.123"))
      assertEquals("2020-03-04 13:06", TimeFormats.formatDetail("2020-03-04T05:06:07"))
      assertEquals("2020-03-04 13:06", TimeFormats.formatDetail(" 2020-03-04T05:06:07.000Z "))
      // An explicit +08:00 equals the zone, so 05:06 stays 05:06.
      assertEquals("2020-03-04 05:06", TimeFormats.formatDetail("2020-03-04T05:06:07+08:00"))
      // Text that is not a time is only trimmed, and blank text gives an empty label.
      assertEquals("昨日 xx", TimeFormats.formatDetail(" 昨日 xx "))
      assertEquals("", TimeFormats.formatDetail("  "))
      assertEquals("13:06", TimeFormats.formatCommentShort("2020-03-04 05:06:07"))
      // Unparsable text is trimmed and cut to 16 characters: "not a time at all, really" becomes
      // "not a time at al".
      assertEquals("not a time at al", TimeFormats.formatCommentShort(" not a time at all, really"))
    } finally {
      TimeZone.setDefault(saved)
    }
  }

  @Test
  fun publicNamesHidePrivateAccountsAndFallBackToTheNumberedLabel() {
    // The numbered fallback label, built from the formatted id.
    val fb = { id: String -> ctx.getString(R.string.create_group_member_fallback, id) }
    // Ids are zero-padded to six digits, negatives give all zeros, and longer ids are left as they
    // are.
    assertEquals("000042", UserDisplay.formatUserId(42))
    assertEquals("000000", UserDisplay.formatUserId(-3))
    assertEquals("1234567", UserDisplay.formatUserId(1234567))
    // Valid public ids are exactly 100000 through 999999, as the four boundary cases show.
    assertTrue(UserDisplay.isValidPublicUserId(100000) && UserDisplay.isValidPublicUserId(999999))
    assertFalse(UserDisplay.isValidPublicUserId(99999) || UserDisplay.isValidPublicUserId(1000000))
    // Blank, "Email:" tokens, anything with @ and an 11-digit number are private. The cases show
    // 10 and 12 digits are not private.
    for (p in listOf(" ", "Email:x", "a@b", "13800138000")) assertTrue(p, UserDisplay.isPrivateAccountToken(p))
    for (p in listOf("小明", "1380013800", "138001380001")) assertFalse(p, UserDisplay.isPrivateAccountToken(p))
    // Title order: remark, then nickname, then the numbered fallback.
    assertEquals("备注", UserDisplay.publicTitle(ctx, "备注", "昵称", 7))
    assertEquals("昵称", UserDisplay.publicTitle(ctx, "", "昵称", 7))
    assertEquals(fb("000007"), UserDisplay.publicTitle(ctx, "", "", 7))
    // The subtitle gives the nickname only when it differs from the title, and is empty otherwise.
    assertEquals("昵称", UserDisplay.publicSubtitle("备注", "备注", "昵称"))
    assertEquals("", UserDisplay.publicSubtitle("昵称", "", "昵称"))
    assertEquals("", UserDisplay.publicSubtitle("同名", "同名", "同名"))
    // Names are trimmed, and an email-like or null name gives the fallback.
    assertEquals("小明", UserDisplay.publicNameOrFallback(ctx, " 小明 ", 100001))
    assertEquals(fb("100001"), UserDisplay.publicNameOrFallback(ctx, "a@b.com", 100001))
    assertEquals(fb("100001"), UserDisplay.publicNameOrFallback(ctx, null, 100001))
    assertTrue(UserDisplay.looksLikeEmail(" a@b "))
    assertFalse(UserDisplay.looksLikeEmail("@b") || UserDisplay.looksLikeEmail("a@") || UserDisplay.looksLikeEmail("ab"))
    // Blank errors map to the generic text, and the phone-related messages all map to the
    // valid-email prompt. Any other message passes through as it is.
    assertEquals(ctx.getString(R.string.error_generic), UserDisplay.mapApiError(ctx, " "))
    for (e in listOf("手机号格式错误", "INVALID_PHONE", "请输入大陆 11 位号码", "toPhone required")) {
      assertEquals(ctx.getString(R.string.enter_valid_email), UserDisplay.mapApiError(ctx, e))
    }
    assertEquals("邮箱已注册", UserDisplay.mapApiError(ctx, "邮箱已注册"))
  }

  @Test
  fun redPacketContentAndAmounts() {
    // Only a JSON object with an integer packetId yields an id, after trimming. Bare numbers,
    // broken JSON, null, strings and missing keys give null.
    assertEquals(7, RedPacketFormat.packetIdFromContent(""" {"packetId":7,"greeting":"x"} """))
    for (c in listOf("7", "{bad", """{"packetId":null}""", """{"packetId":"x"}""", "{}")) {
      assertNull(c, RedPacketFormat.packetIdFromContent(c))
    }
    assertEquals("[星路红包] 新年快乐", RedPacketFormat.inboxPreview("""{"greeting":" 新年快乐 "}"""))
    for (c in listOf("", "  ", """{"greeting":""}""", """{"greeting":null}""", "{bad")) {
      // Blank, empty, null or broken greetings give the default greeting.
      assertEquals(c, "恭喜发财，大吉大利", RedPacketFormat.greetingFromContent(c))
    }
    // Plain text content is kept as it is, untrimmed.
    assertEquals(" 老红包 ", RedPacketFormat.greetingFromContent(" 老红包 "))
    // Trailing zeros are dropped (500 gives "5"), cents are padded (5 gives "0.05") and the sign
    // is kept.
    assertEquals(
      listOf("12.34", "5", "0.05", "0", "12.05", "-12.34", "-0.05"),
      listOf(1234, 500, 5, 0, 1205, -1234, -5).map { RedPacketFormat.yuanFromCents(it) },
    )
  }

  @Test
  fun systemMessagePreviews() {
    // Cases cover blank input, a trimmed or defaulted group name, an owner transfer with a missing
    // id (printed as null) or a non-numeric id (raw text kept), an unknown kind (raw), trimmed
    // plain text and a JSON array.
    val cases = mapOf(
      "  " to "[系统消息]",
      """{"kind":"group_created","name":" 项目组 "}""" to "群「项目组」已创建",
      """{"kind":"group_created"}""" to "群「群聊」已创建",
      """{"kind":"owner_transferred","fromUserId":100001,"toUserId":100002}""" to "群主已由用户 100001 转让给用户 100002",
      """{"kind":"owner_transferred","toUserId":100002}""" to "群主已由用户 null 转让给用户 100002",
      """{"kind":"owner_transferred","fromUserId":"x","toUserId":1}""" to """{"kind":"owner_transferred","fromUserId":"x","toUserId":1}""",
      """ {"kind":"friend_connected"} """ to "你们已成为好友，打个招呼吧",
      """{"kind":"other"}""" to """{"kind":"other"}""",
      " 张三 退出了群聊 " to "张三 退出了群聊",
      "[1,2]" to "[1,2]",
    )
    // The raw input is the assertion message, so a failure names its case.
    for ((raw, want) in cases) assertEquals(raw, want, SystemMessageFormat.preview(raw))
  }

  @Test
  fun conversationItemsMapToRowsAndEntities() {
    // Items cover a full direct chat, a sparse direct chat with null preview fields, a group with
    // a blank name, a bot with nothing else, and an item without conversationId, which is dropped.
    val items = JsonParser.parseString(
      """[
        {"conversationId":1,"kind":"direct","title":" 小明 ","peerUserId":100002,"chatPreview":" 你好 ",
         "lastMessage":{"preview":"旧","at":"2020-03-04T05:06:07.000Z","seq":9},"updatedAt":"2020-01-01T00:00:00.000Z",
         "unreadCount":3,"pinned":true,"muted":true,"avatarUrl":" /m/a.png ","dissolvedAt":"2020-01-01"},
        {"conversationId":2,"kind":"direct","title":"","peerUserId":100003,"chatPreview":null,"lastMessage":{"preview":" 在吗 ","at":null,"seq":null},
         "updatedAt":"2020-03-04 05:06:07"},
        {"conversationId":3,"kind":"group","name":" ","lastMessage":null,"dissolvedAt":"2021-01-01T00:00:00.000Z"},
        {"conversationId":4,"kind":"bot"},
        {"kind":"group","name":"无编号"}
      ]""",
    ).asJsonArray
    val saved = TimeZone.getDefault()
    // UTC, so the labels show the stored times unshifted.
    TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
    try {
      val rows = ConversationMappers.parseApiItems(items)
      // Expected rows: titles are trimmed, an empty direct title becomes "用户 <peerUserId>", a
      // blank group name becomes "群聊" and other kinds become "会话 <id>". chatPreview beats
      // lastMessage.preview, lastMessage.at beats updatedAt, and null counts or seq become 0.
      assertEquals(
        listOf(
          ConversationMappers.ConvRow(1, "direct", "小明", "你好", "2020-03-04 05:06", "/m/a.png", true, true, 3, false, 9),
          ConversationMappers.ConvRow(2, "direct", "用户 100003", "在吗", "2020-03-04 05:06", "", false, false, 0, false, 0),
          ConversationMappers.ConvRow(3, "group", "群聊", "", "", "", false, false, 0, true, 0),
          ConversationMappers.ConvRow(4, "bot", "会话 4", "", "", "", false, false, 0, false, 0),
        ),
        rows,
      )
      val entities = ConversationMappers.apiItemsToEntities(items)
      // lastAtRaw keeps the raw source string, or empty when there is none.
      assertEquals(listOf("2020-03-04T05:06:07.000Z", "2020-03-04 05:06:07", "", ""), entities.map { it.lastAtRaw })
      // Entities mapped back give the same rows as parsing the items directly.
      assertEquals(rows, entities.map { ConversationMappers.entityToConvRow(it) })
      assertEquals(emptyList<Any>(), ConversationMappers.parseApiItems(JsonArray()))
    } finally {
      TimeZone.setDefault(saved)
    }
  }
}
