/*
 * Exercises ChatActivity against the StandIn server: opening a chat with history, paging older
 * messages, sending and marking read, live delivery, the long-press actions, image and file
 * sending, group mentions, dissolved groups and the group toolbar. Before each test the realtime
 * client is stopped, the server is reset, and two users are made friends so that cid names their
 * direct chat. The companion helpers open a chat from intent extras, find message rows by exact
 * text, click rows in the latest popup, and read messages back from the server to check what the
 * screen sent.
 */
package com.jalredex.app

import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.viewpager2.widget.ViewPager2
import com.google.gson.JsonObject
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The chat screen's jobs (issue 8), through ChatActivity against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class ChatJobsTest {
    companion object {
        @JvmStatic @BeforeClass fun server() { StandIn.start() }

        /**
         * dissolved is put into the intent only when given, so by default the activity has to work
         * out the group's state on its own.
         */
        fun open(cid: Int, kind: String = "direct", dissolved: Boolean? = null): ChatActivity {
            val i = Intent(RuntimeEnvironment.getApplication(), ChatActivity::class.java)
                .putExtra("conversationId", cid).putExtra("title", "会话").putExtra("convKind", kind)
            if (dissolved != null) i.putExtra("dissolved", dissolved)
            return Robolectric.buildActivity(ChatActivity::class.java, i).setup().get()
        }

        /**
         * Depth-first collection of every TextView under v, including subclasses such as buttons
         * and edit fields. A TextView's own children are not searched, since it is matched first.
         */
        fun texts(v: View): List<TextView> = when (v) {
            is TextView -> listOf(v)
            is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
            else -> emptyList()
        }

        /**
         * Only rows the RecyclerView has bound are searched, so a message scrolled off screen
         * yields null even though it exists.
         */
        fun shown(a: ChatActivity, text: String) = texts(a.binding.msgList).firstOrNull { it.text.toString() == text }

        /** Clicks the row holding [label] in the latest popup (StarRoadPopup or AtMemberPickerPopup). */
        fun clickInPopup(label: String) {
            val app = RuntimeEnvironment.getApplication() as Application
            // first throws when no text in the popup matches. The loop then climbs parents up to
            // the first view with a click listener, because the label itself is usually not the
            // clickable row.
            var v: View = texts(shadowOf(app).latestPopupWindow.contentView).first { it.text.toString() == label }
            while (!v.hasOnClickListeners()) v = v.parent as View
            v.performClick()
        }

        /**
         * Reads up to 100 messages of cid as user u through the server API, independent of what
         * the screen shows.
         */
        fun messages(cid: Int, u: StandIn.User): List<JsonObject> =
            StandIn.call("GET", "/v1/conversations/$cid/messages?limit=100", null, u.accessToken)
                .getAsJsonArray("items").map { it.asJsonObject }
    }

    private val ctx get() = RuntimeEnvironment.getApplication()
    private lateinit var me: StandIn.User
    private lateinit var bob: StandIn.User
    private var cid = 0

    @After fun tearDown() = StandIn.finish(ctx)

    @Before
    fun setUp() {
        GlobalRealtime.stop()
        StandIn.reset()
        me = StandIn.register("我")
        bob = StandIn.register("Bob")
        // befriend returns the id of the new direct conversation, which every test in this class
        // opens.
        cid = StandIn.befriend(me, bob)
        StandIn.signIn(ctx, me)
    }

    private fun sendText(a: ChatActivity, text: String) {
        a.binding.input.setText(text)
        a.binding.btnSend.performClick()
        // A send counts as finished only when a row with exactly this text is on screen.
        idleUntil("sent $text") { shown(a, text) != null }
    }

    private fun longPress(a: ChatActivity, text: String, item: String) {
        shown(a, text)!!.performLongClick()
        clickInPopup(item)
    }

    @Test
    fun opensChatWithHistoryOwnAndOthersApart() {
        StandIn.send(bob, cid, "你好")
        StandIn.send(me, cid, "在的")
        val a = open(cid)
        idleUntil { shown(a, "在的") != null }
        val theirs = shown(a, "你好")!!.parent as LinearLayout
        val mine = shown(a, "在的")!!.parent as LinearLayout
        // Own messages sit in a row whose gravity includes END; the other user's row must lack it.
        assertTrue(mine.gravity and Gravity.END == Gravity.END)
        assertTrue(theirs.gravity and Gravity.END != Gravity.END)
        assertNotNull(shown(a, "你们已成为好友，打个招呼吧"))
    }

    @Test
    fun loadsOlderMessagesThenToastsAtTheTop() {
        repeat(32) { StandIn.send(bob, cid, "m$it") }
        val a = open(cid)
        // m0 is missing from the first page, so at least one older page remains.
        idleUntil { shown(a, "m31") != null }
        assertNull(shown(a, "m0"))
        val list = a.binding.msgList
        fun tapLoadOlder() {
            list.scrollToPosition(0)
            idleUntil { shown(a, "查看更早的消息") != null }
            shown(a, "查看更早的消息")!!.performClick()
        }
        tapLoadOlder()
        // 34 rows are the 32 messages, the friendship notice and the load-older row, once the
        // older page has arrived.
        idleUntil("older rows") { a.messagesAdapter.itemCount == 34 }
        tapLoadOlder()
        idleUntil("no-older toast") { ShadowToast.getTextOfLatestToast() == ctx.getString(R.string.no_older_messages) }
        // When a second load finds nothing, the load-older row is removed, which leaves 33.
        idleUntil("LoadOlder row gone") { a.messagesAdapter.itemCount == 33 }
        list.scrollToPosition(0)
        idleUntil { shown(a, "你们已成为好友，打个招呼吧") != null }
        assertNull(shown(a, "查看更早的消息"))
    }

    @Test
    fun sendsTextScrollsDownAndMarksRead() {
        StandIn.send(bob, cid, "一")
        StandIn.send(bob, cid, "二")
        fun unread() = StandIn.call("GET", "/v1/conversations", null, me.accessToken).getAsJsonArray("items")
            .map { it.asJsonObject }.first { it["conversationId"].asInt == cid }["unreadCount"].asInt
        assertTrue(unread() > 0)
        val a = open(cid)
        // Tapping send on empty input first; the single own message asserted below shows that the
        // empty tap sent nothing.
        a.binding.btnSend.performClick()
        sendText(a, "早上好")
        assertEquals("", a.binding.input.text.toString())
        assertEquals(listOf("早上好"), messages(cid, me).filter { it["senderId"].asInt == me.id }.map { it["content"].asString })
        val lm = a.binding.msgList.layoutManager as LinearLayoutManager
        // After sending, the list is scrolled so that the last item is the last visible one.
        assertEquals(a.messagesAdapter.itemCount - 1, lm.findLastVisibleItemPosition())
        idleUntil("read mark") { unread() == 0 }
    }

    @Test
    fun receivesMessageWhileOpen() {
        val a = open(cid)
        idleUntil("realtime stream") { StandIn.server.realtimeStreams(me.id) > 0 }
        StandIn.send(bob, cid, "实时消息")
        idleUntil("realtime message") { shown(a, "实时消息") != null }
    }

    @Test
    fun longPressCopyQuoteRevokeHideDelete() {
        val theirs = StandIn.send(bob, cid, "对方的话")
        val own = StandIn.send(me, cid, "撤回我")
        StandIn.send(me, cid, "删掉我")
        val a = open(cid)
        idleUntil { shown(a, "删掉我") != null }
        longPress(a, "对方的话", "复制")
        assertEquals("对方的话", (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text)
        longPress(a, "对方的话", "引用")
        assertEquals(View.VISIBLE, a.binding.quoteRow.visibility)
        a.binding.btnQuoteClear.performClick()
        assertEquals(View.GONE, a.binding.quoteRow.visibility)
        longPress(a, "对方的话", "引用")
        sendText(a, "回复")
        // A reply sent while a quote is set carries the quoted message's id in its quote object.
        assertEquals(theirs["id"].asInt, messages(cid, me).last()["quote"].asJsonObject["messageId"].asInt)
        longPress(a, "撤回我", "撤回")
        idleUntil("revoked") { shown(a, "你撤回了一条消息") != null }
        // The revoke is checked from the other user's side, where the message must be flagged
        // revoked.
        assertTrue(messages(cid, bob).first { it["id"].asInt == own["id"].asInt }["revoked"].asBoolean)
        longPress(a, "对方的话", "对我隐藏")
        idleUntil("hidden") { shown(a, "对方的话") == null }
        longPress(a, "删掉我", "双方删除")
        idleUntil("deleted") { shown(a, "删掉我") == null }
        assertTrue(messages(cid, bob).none { it["content"].asString == "删掉我" })
        // Hiding is local to me, so the server still returns the message to the other user, while
        // the both-sides delete removes it for them too.
        assertTrue(messages(cid, bob).any { it["content"].asString == "对方的话" })
    }

    @Test
    fun sendsImageAndFileAndPreviewsImage() {
        val a = open(cid)
        idleUntil { shown(a, "你们已成为好友，打个招呼吧") != null }
        val png = File(ctx.cacheDir, "pic.png").apply {
            // A 4×4 PNG is enough for the picker and upload path to treat the file as an image.
            outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        val doc = File(ctx.cacheDir, "notes.txt").apply { writeText("x".repeat(300)) }
        fun pick(button: View, file: File) {
            button.performClick()
            val req = shadowOf(a).nextStartedActivityForResult
            // Feeds the file's URI back as the picker's successful result, as if the user had
            // chosen it.
            shadowOf(a).receiveResult(req.intent, android.app.Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        MediaLimits.ensureLoaded()
        val limit = MediaLimits.fileMaxBytes
        // With the limit lowered to 100 bytes, the 300-byte text file must be refused with the
        // too-large toast. finally restores the real limit, so the next pick and later tests are
        // unaffected.
        MediaLimits.fileMaxBytes = 100
        try {
            pick(a.binding.btnPickFile, doc)
            idleUntil("too-large toast") { ShadowToast.getTextOfLatestToast()?.startsWith("文件过大") == true }
        } finally {
            MediaLimits.fileMaxBytes = limit
        }
        pick(a.binding.btnPickFile, doc)
        idleUntil("file bubble") { shown(a, "[文件] notes.txt") != null }
        pick(a.binding.btnPickImage, png)
        idleUntil("image message") { messages(cid, me).any { it["type"].asString == "image" } }
        val img = messages(cid, me).last()
        assertTrue(img["mediaUrl"].asString.isNotEmpty())
        // The first child of the last row's view is the bubble; it is null while that row is not
        // bound.
        fun lastBubble() = (a.binding.msgList.findViewHolderForAdapterPosition(a.messagesAdapter.itemCount - 1)?.itemView as? ViewGroup)?.getChildAt(0)
        idleUntil("image bubble") { lastBubble() is ImageView }
        lastBubble()!!.performClick()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        // Tapping the image bubble opens a dialog whose content view is a ViewPager2, the image
        // preview.
        assertEquals(ViewPager2::class.java, (ShadowDialog.getLatestDialog().findViewById<ViewGroup>(android.R.id.content)).getChildAt(0).javaClass)
    }

    @Test
    fun mentionsMembersAndEveryoneInGroup() {
        val carol = StandIn.register("Carol")
        StandIn.befriend(me, carol)
        val gid = StandIn.createGroup(me, "周末群", bob, carol)
        val a = open(gid, "group")
        // Mentions are tried only after the screen has learned that me owns the group.
        idleUntil("role") { a.myGroupRole == "owner" }
        val app = ctx as Application
        fun typeAt() {
            a.binding.input.text.append("@")
            idleUntil("picker") { shadowOf(app).latestPopupWindow?.isShowing == true }
        }
        typeAt()
        clickInPopup("Bob")
        // Choosing a member in the picker replaces the typed @ with the member's name followed by
        // a space.
        assertEquals("@Bob ", a.binding.input.text.toString())
        typeAt()
        clickInPopup("所有人")
        // The mention bar lists the everyone mention before Bob, whatever order they were picked
        // in.
        assertEquals("@所有人 @Bob", a.binding.atBarText.text.toString())
        typeAt()
        shadowOf(app).latestPopupWindow.dismiss()
        assertEquals("@Bob @" + ctx.getString(R.string.at_everyone_suffix), a.binding.input.text.toString())
        a.binding.btnSend.performClick()
        idleUntil("sent") { messages(gid, me).last()["senderId"].asInt == me.id }
        val sent = messages(gid, me).last()
        // The sent group message carries Bob's id in atUserIds and the atAll flag, and the mention
        // bar is hidden again.
        assertEquals(bob.id, sent["atUserIds"].asJsonArray[0].asInt)
        assertTrue(sent["atAll"].asBoolean)
        assertEquals(View.GONE, a.binding.atRow.visibility)
    }

    @Test
    fun dissolvedGroupIsReadOnly() {
        val gid = StandIn.createGroup(me, "旧群", bob)
        val a = open(gid, "group", dissolved = true)
        // With the dissolved extra the composer is hidden at once; the second chat has no extra
        // and must learn from the server's history that the group was dissolved.
        assertEquals(View.GONE, a.binding.composerBar.visibility)
        StandIn.call("POST", "/v1/groups/$gid/dissolve", null, me.accessToken)
        val b = open(gid, "group")
        idleUntil("history") { shown(b, "群「旧群」已创建") != null }
        idleUntil("composer hidden") { b.binding.composerBar.visibility == View.GONE }
    }

    @Test
    fun groupToolbarOpensGroupInfo() {
        val gid = StandIn.createGroup(me, "信息群", bob)
        val a = open(gid, "group")
        // Clicking the toolbar of a group chat starts GroupInfoActivity with the same
        // conversationId.
        a.binding.chatToolbar.performClick()
        val next = shadowOf(a).nextStartedActivity
        assertEquals(GroupInfoActivity::class.java.name, next.component!!.className)
        assertEquals(gid, next.getIntExtra("conversationId", 0))
    }
}
