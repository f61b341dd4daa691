/*
 * Tests the contacts features through their screens under Robolectric against the StandIn server:
 * the contacts tab rows, adding friends by id, email or QR card, accepting and rejecting requests,
 * the contacts badge, unblocking, and the group chat list. The top-level helpers flatten a view
 * tree into text lines and click the view holding a given text; socialClick relies on socialTexts
 * for its error message. Server state is set up and checked directly through StandIn calls, while
 * Session decides which user the screens act for, and StandIn.signIn switches it mid-test.
 */
package com.jalredex.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.zxing.client.android.Intents
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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

/** All texts shown under this view, one per line. */
internal fun View.socialTexts(): String = when (this) {
    is TextView -> text.toString()
    is ViewGroup -> (0 until childCount).joinToString("\n") { getChildAt(it).socialTexts() }
    else -> ""
}

/** Taps the clickable view that holds the text [t]. */
internal fun View.socialClick(t: String) {
    // Depth-first search for the first TextView whose whole text equals t.
    fun find(v: View): View? = when {
        v is TextView && v.text.toString() == t -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
        else -> null
    }
    // When nothing matches, the failure lists every text on the screen, one per line, to show what
    // was there.
    var v = find(this) ?: error("no '$t' in:\n${socialTexts()}")
    // Climbs from the matched text to its nearest clickable ancestor, since list rows take the
    // click rather than their labels.
    while (!v.isClickable) v = v.parent as View
    v.performClick()
}

/**
 * A null intent lets Robolectric build a default one for cls; the activity is taken through setup
 * before it is returned.
 */
internal fun <T : Activity> socialOpen(cls: Class<T>, intent: Intent? = null): T = Robolectric.buildActivity(cls, intent).setup().get()

internal val Activity.socialScreen: View get() = window.decorView

/**
 * Returns the items array of a GET on path, made with u's access token.
 */
internal fun socialItems(path: String, u: StandIn.User) = StandIn.call("GET", path, token = u.accessToken).getAsJsonArray("items").map { it.asJsonObject }

@RunWith(RobolectricTestRunner::class)
class ContactsJobsTest {
    companion object {
        @JvmStatic @BeforeClass fun server() { StandIn.start() }
    }

    private val ctx: Context get() = RuntimeEnvironment.getApplication()

    @Before fun setUp() = StandIn.reset()

    @After fun tearDown() = StandIn.finish(ctx)

    private fun outgoing(u: StandIn.User) = socialItems("/v1/friends/requests/outgoing", u)

    @Test fun contactsTabOpensEachRowAndTheFriendsChat() {
        val me = StandIn.register("我")
        val cid = StandIn.befriend(StandIn.register("小红"), me)
        StandIn.signIn(ctx, me)
        val shell = socialOpen(MainShellActivity::class.java)
        shell.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_contacts
        val tab = shell.supportFragmentManager.findFragmentByTag("tab_contacts")!!.requireView()
        idleUntil { tab.socialTexts().contains("小红") }
        for ((row, cls) in listOf("新的朋友" to RequestsActivity::class, "群聊" to GroupChatsActivity::class, "黑名单" to BlacklistActivity::class)) {
            tab.socialClick(row)
            // nextStartedActivity consumes each intent, so every row is checked against its own
            // start only.
            assertEquals(cls.java.name, shadowOf(shell).nextStartedActivity.component!!.className)
        }
        tab.socialClick("小红")
        // The friend's chat starts only after a wait, so the test peeks without consuming until an
        // intent appears.
        idleUntil { shadowOf(shell).peekNextStartedActivity() != null }
        val chat = shadowOf(shell).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, chat.component!!.className)
        assertEquals(cid, chat.getIntExtra("conversationId", 0))
        assertEquals("direct", chat.getStringExtra("convKind"))
    }

    @Test fun addFriendByIdAndByEmailRefusesBadInput() {
        val me = StandIn.register("我")
        val b = StandIn.register("阿B")
        val c = StandIn.register("阿C")
        StandIn.signIn(ctx, me)
        val a = socialOpen(FriendsActivity::class.java, Intent(ctx, FriendsActivity::class.java).putExtra("openAddFriend", true))
        fun send(input: String) = ShadowDialog.getLatestDialog().apply {
            findViewById<EditText>(R.id.addFriendInput).setText(input)
            findViewById<View>(R.id.btnAddFriendSend).performClick()
        }
        // A five-digit id, letters, and an email with nothing before the @ are each refused on the
        // client with the same toast.
        for (bad in listOf("12345", "abc", "@x.io")) {
            send(bad)
            assertEquals("请输入 6 位用户 ID 或邮箱", ShadowToast.getTextOfLatestToast())
        }
        val d = send(b.id.toString())
        // A valid id or email closes the dialog once the request succeeds.
        idleUntil { !d.isShowing }
        a.findViewById<View>(R.id.btnAddFriend).performClick()
        val d2 = send(c.email)
        idleUntil { !d2.isShowing }
        assertEquals(setOf(b.id, c.id), outgoing(me).map { it["to_user_id"].asInt }.toSet())
        // A duplicate is refused by the server; its message is shown and the dialog stays.
        a.findViewById<View>(R.id.btnAddFriend).performClick()
        val d3 = send(b.id.toString())
        // A second request to the same user fails on the server; its message is shown as a toast
        // and the dialog stays open.
        idleUntil { ShadowToast.getTextOfLatestToast() == "已发送过好友申请，请等待对方处理" }
        assertTrue(d3.isShowing)
    }

    @Test fun acceptedRequestMakesFriendsWithADirectChat() {
        val me = StandIn.register("我")
        val a = StandIn.register("阿A")
        // The request is made directly through the API as the other user, so the list already
        // holds it when the screen opens.
        StandIn.call("POST", "/v1/friends/requests", mapOf("toUserId" to me.id), a.accessToken)
        StandIn.signIn(ctx, me)
        val req = socialOpen(RequestsActivity::class.java)
        idleUntil { req.socialScreen.socialTexts().contains("阿A") }
        req.socialScreen.socialClick(ctx.getString(R.string.accept))
        idleUntil { req.socialScreen.socialTexts().contains(ctx.getString(R.string.requests_friend_empty)) }
        val friends = socialOpen(FriendsActivity::class.java)
        idleUntil { friends.socialScreen.socialTexts().contains("阿A") }
        friends.socialScreen.socialClick("阿A")
        idleUntil { shadowOf(friends).peekNextStartedActivity() != null }
        val cid = shadowOf(friends).nextStartedActivity.getIntExtra("conversationId", 0)
        val msgs = StandIn.call("GET", "/v1/conversations/$cid/messages?limit=20", token = a.accessToken).getAsJsonArray("items")
        // Accepting creates a direct chat whose history contains a friend_connected notice.
        assertTrue(msgs.any { it.asJsonObject["content"].asString.contains("friend_connected") })
        StandIn.signIn(ctx, a)
        val theirs = socialOpen(FriendsActivity::class.java)
        // Switching the session to the other user checks that the friendship shows up from their
        // side too.
        idleUntil { theirs.socialScreen.socialTexts().contains("我") }
    }

    @Test fun rejectedRequestShowsInTheSendersOutgoingList() {
        val me = StandIn.register("我")
        val a = StandIn.register("阿A")
        val c = StandIn.register("阿C")
        StandIn.call("POST", "/v1/friends/requests", mapOf("toUserId" to me.id), a.accessToken)
        StandIn.call("POST", "/v1/friends/requests", mapOf("toUserId" to c.id), a.accessToken)
        StandIn.signIn(ctx, me)
        val req = socialOpen(RequestsActivity::class.java)
        idleUntil { req.socialScreen.socialTexts().contains("阿A") }
        req.socialScreen.socialClick(ctx.getString(R.string.reject))
        idleUntil { req.socialScreen.socialTexts().contains(ctx.getString(R.string.requests_friend_empty)) }
        assertTrue(socialItems("/v1/friends", me).isEmpty())
        StandIn.signIn(ctx, a)
        val mine = socialOpen(RequestsActivity::class.java)
        // Row texts are joined by newlines, so a name followed directly by its status line pins
        // the status to that request.
        val rejected = "我\n" + ctx.getString(R.string.request_status_rejected)
        val pending = "阿C\n" + ctx.getString(R.string.request_status_pending)
        idleUntil { mine.socialScreen.socialTexts().let { it.contains(rejected) && it.contains(pending) } }
    }

    @Test fun scanningAQrCardSendsARequest() {
        val me = StandIn.register("我")
        val b = StandIn.register("阿B")
        StandIn.signIn(ctx, me)
        fun scan(text: String): ScanQrActivity = socialOpen(ScanQrActivity::class.java).also {
            val started = shadowOf(it).nextStartedActivityForResult
            assertEquals(PortraitQrCaptureActivity::class.java.name, started.intent.component!!.className)
            shadowOf(it).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, text))
        }
        // The other user's QR card response, as JSON text, is handed back as the scanner's result.
        val card = StandIn.call("GET", "/v1/me/qr-card", token = b.accessToken).toString()
        val ok = scan(card)
        idleUntil { ok.isFinishing }
        assertEquals(listOf(b.id), outgoing(me).map { it["to_user_id"].asInt })
        val bad = scan("https://example.com/not-a-card")
        assertEquals("不是有效的名片二维码", ShadowToast.getTextOfLatestToast())
        assertTrue(bad.isFinishing)
        // A text that is not a card shows a toast and closes the screen, and the outgoing list
        // still holds only one request.
        assertEquals(1, outgoing(me).size)
    }

    @Test fun contactsBadgeCountsRequestsAndGroupInvites() {
        val me = StandIn.register("我")
        val f = StandIn.register("阿F")
        val x = StandIn.register("阿X")
        StandIn.befriend(me, f)
        StandIn.befriend(f, x)
        val cid = StandIn.createGroup(me, "周末群", f)
        StandIn.call("POST", "/v1/groups/$cid/invite-request", mapOf("inviteeUserId" to x.id), f.accessToken)
        StandIn.call("POST", "/v1/friends/requests", mapOf("toUserId" to me.id), StandIn.register("阿Y").accessToken)
        StandIn.signIn(ctx, me)
        val nav = socialOpen(MainShellActivity::class.java).findViewById<BottomNavigationView>(R.id.bottomNav)
        // The badge should read 2: the friend request from the new user plus f's invite request
        // for x to join the group me owns.
        idleUntil { nav.getBadge(R.id.nav_contacts)?.number == 2 }
    }

    @Test fun unblockInBlacklist() {
        val me = StandIn.register("我")
        // The block is created directly on the server, so the blacklist screen must load it.
        StandIn.server.block(me.id, StandIn.register("阿B").id)
        StandIn.signIn(ctx, me)
        val bl = socialOpen(BlacklistActivity::class.java)
        idleUntil { bl.socialScreen.socialTexts().contains("阿B") }
        bl.socialScreen.socialClick(ctx.getString(R.string.blacklist_unblock))
        idleUntil { bl.socialScreen.socialTexts().contains(ctx.getString(R.string.blacklist_empty)) }
        assertTrue(socialItems("/v1/blocks", me).isEmpty())
    }

    @Test fun groupChatsListOpensAGroup() {
        val me = StandIn.register("我")
        val f = StandIn.register("阿F")
        StandIn.befriend(me, f)
        val cid = StandIn.createGroup(me, "周末群", f)
        StandIn.signIn(ctx, me)
        val g = socialOpen(GroupChatsActivity::class.java)
        idleUntil { g.socialScreen.socialTexts().contains("周末群") }
        assertTrue(g.socialScreen.socialTexts().contains("群「周末群」已创建"))
        g.socialScreen.socialClick("周末群")
        val chat = shadowOf(g).nextStartedActivity
        assertEquals(cid, chat.getIntExtra("conversationId", 0))
        assertEquals("group", chat.getStringExtra("convKind"))
        // The default is true, so reading false proves the list put dissolved = false into the
        // intent explicitly.
        assertFalse(chat.getBooleanExtra("dissolved", true))
    }
}
