/*
 * Drives the Messages tab under Robolectric, signed in as the fresh user me. Each test seeds
 * friendships, messages and conversation prefs through StandIn calls made as other users, opens
 * the main shell, and compares the rows that land in convContainer. setUp forces the default time
 * zone to UTC so that locally stored times render predictably, and tearDown restores the zone
 * captured when the test instance was built.
 */
package com.jalredex.app

import android.app.Activity
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.FragmentActivity
import com.google.android.material.appbar.MaterialToolbar
import com.jalredex.app.db.AppDatabase
import com.jalredex.app.db.ChatMessageEntity
import java.util.TimeZone
import java.util.concurrent.Executors
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowPopupMenu

/** The Messages tab: the conversation list, its filter, and pin/mute from the long-press menu. */
@RunWith(RobolectricTestRunner::class)
class ConversationListJobsTest {
  /**
   * start runs once per class, before any test, through the JUnit BeforeClass hook.
   */
  companion object {
    @JvmStatic @BeforeClass
    fun server() {
      StandIn.start()
    }
  }

  private lateinit var me: StandIn.User
  /**
   * JUnit builds a new instance for each test, so this captures the default zone before setUp
   * overrides it.
   */
  private val zone = TimeZone.getDefault()

  @Before
  fun setUp() {
    // With UTC, the local message stamped 2020-03-04T05:06:07.000Z renders as 2020-03-04 05:06 in
    // the last expected row.
    TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
    me = freshSignedIn("我")
  }

  @After
  fun tearDown() {
    StandIn.finish(app)
    TimeZone.setDefault(zone)
  }

  private fun container(shell: Activity) = shell.findViewById<LinearLayout>(R.id.convContainer)

  /** Each row's texts: title, time, preview, then the unread pill if any. */
  private fun rows(shell: Activity) = container(shell).let { c -> (0 until c.childCount).map { texts(c.getChildAt(it)) } }

  /**
   * Each pair holds the registered user and the result of befriend. The tests use that result as
   * the conversation id, in paths and in the conversationId body field.
   */
  private fun friends(vararg nicks: String) = nicks.map { StandIn.register(it).let { u -> u to StandIn.befriend(me, u) } }

  @Test
  fun listShowsOrderMarksUnreadPreviewsAndTimes() {
    // Kotlin destructures a List only up to component5, so five friends is the most this pattern
    // can unpack.
    val (ding, wu, jia, bing, yi) = friends("丁", "戊", "甲", "丙", "乙")
    // The image message has empty content, so the row is expected to show the [图片] preview
    // instead.
    StandIn.call("POST", "/v1/conversations/${jia.second}/messages", mapOf("type" to "image", "content" to "", "mediaUrl" to "/v1/media/x.png"), jia.first.accessToken)
    StandIn.call(
      "POST", "/v1/red-packets/send",
      mapOf("conversationId" to bing.second, "greeting" to "新年好", "clientMsgId" to "rp1", "mode" to "direct", "totalCents" to 100, "count" to 1),
      bing.first.accessToken,
    )
    // A hundred unread messages exceed the pill, which the expected row shows capped as 99+.
    repeat(100) { StandIn.send(yi.first, yi.second, "第${it + 1}条") }
    StandIn.createGroup(me, "读书会", jia.first)
    // Pinning moves ding, the oldest conversation, to the top with a 📌 prefix.
    StandIn.call("PATCH", "/v1/conversations/${ding.second}/prefs", mapOf("pinned" to true), me.accessToken)
    // Muting adds the 🔕 prefix, but the row still shows its 99+ unread count.
    StandIn.call("PATCH", "/v1/conversations/${yi.second}/prefs", mapOf("muted" to true), me.accessToken)
    // A newer message that the chat screen stored locally wins over the server's preview and time.
    Executors.newSingleThreadExecutor().submit {
      runBlocking {
        AppDatabase.getInstance(app).chatMessageDao()
          .upsert(ChatMessageEntity(wu.second, 2, 9999, """{"type":"audio","content":"","createdAt":"2020-03-04T05:06:07.000Z"}"""))
      }
    }.get()
    val shell = mainShell()
    // The wait ends only once the sixth row carries the local preview, not just once six rows
    // exist.
    idleUntil("six rows") { rows(shell).size == 6 && rows(shell)[5][2] == "[语音]" }
    // Messages sent just now are labelled with today's clock time.
    val now = "HH:mm"
    // The pinned row comes first. The rest run newest first (group, yi, bing, jia), the reverse of
    // the order their last events were sent above.
    assertEquals(
      listOf(
        listOf("📌 丁", now, "你们已成为好友，打个招呼吧", "1"),
        listOf("读书会", now, "群「读书会」已创建", "1"),
        listOf("🔕 乙", now, "第100条", "99+"),
        listOf("丙", now, "[星路红包] 新年好", "2"),
        listOf("甲", now, "[图片]", "2"),
        listOf("戊", "2020-03-04 05:06", "[语音]", "1"),
      ),
      rows(shell).map { r -> r.mapIndexed { i, t -> if (i == 1 && Regex("\\d\\d:\\d\\d").matches(t)) now else t } },
    )
  }

  @Test
  fun filterMatchesNamesAndPreviews() {
    val (jia, _) = friends("甲", "Bob")
    StandIn.send(jia.first, jia.second, "周末爬山")
    val shell = mainShell()
    idleUntil("two rows") { rows(shell).size == 2 }
    // The filter is the action view of the toolbar item, found inside the fragment tagged
    // tab_messages.
    val search = shell.supportFragmentManager.findFragmentByTag("tab_messages")!!.requireView()
      .findViewById<MaterialToolbar>(R.id.toolbar).menu.findItem(R.id.action_filter_conv).actionView as SearchView
    // Rows are read right after setQuery, with no idling, so the list must apply the filter on the
    // query change itself.
    fun titles(q: String) = search.setQuery(q, false).let { rows(shell).map { it[0] } }
    // 甲 matches only through its preview text 周末爬山, not its name.
    assertEquals(listOf("甲"), titles("爬山"))
    // " bOB " matching Bob shows that the query is trimmed and compared without regard to case.
    assertEquals(listOf("Bob"), titles(" bOB "))
    // When nothing matches, the container holds a single row carrying messages_filter_empty.
    assertEquals(listOf(shell.getString(R.string.messages_filter_empty)), titles("没有这个"))
    // An empty query brings both rows back in their usual recency order.
    assertEquals(listOf("甲", "Bob"), titles(""))
  }

  @Test
  fun longPressPinsAndMutes() {
    val (jia, _) = friends("甲", "乙")
    val shell: FragmentActivity = mainShell()
    // 乙 was befriended last, so it starts as row 0 and 甲 as row 1.
    idleUntil("two rows") { rows(shell).map { it[0] } == listOf("乙", "甲") }
    fun choose(row: Int, item: Int): List<String> {
      (container(shell).getChildAt(row) as ViewGroup).getChildAt(0).performLongClick()
      val menu = ShadowPopupMenu.getLatestPopupMenu().menu
      val picked = menu.getItem(item)
      // The item's no-argument invoke method is called by reflection to run the menu item's
      // action.
      picked.javaClass.getMethod("invoke").invoke(picked)
      // The titles come from the menu that was shown, so they show which labels were offered
      // before the pick.
      return (0 until menu.size()).map { menu.getItem(it).title.toString() }
    }
    // Row 1 is 甲. Its menu offers pin then mute, and item 0 pins it.
    assertEquals(listOf(R.string.conv_pin, R.string.conv_mute).map { shell.getString(it) }, choose(1, 0))
    idleUntil("pinned first") { rows(shell).map { it[0] } == listOf("📌 甲", "乙") }
    // Pinned 甲 is now row 0, whose menu offers unpin instead of pin. Item 1 mutes it.
    assertEquals(listOf(R.string.conv_unpin, R.string.conv_mute).map { shell.getString(it) }, choose(0, 1))
    // When both apply, the pin mark comes before the mute mark.
    idleUntil("muted") { rows(shell)[0][0] == "📌 🔕 甲" }
    // The prefs are also checked on the server, where the pinned conversation is first in the
    // list.
    val item = StandIn.call("GET", "/v1/conversations", token = me.accessToken).getAsJsonArray("items")[0].asJsonObject
    assertTrue(item["conversationId"].asInt == jia.second && item["pinned"].asBoolean && item["muted"].asBoolean)
  }
}
