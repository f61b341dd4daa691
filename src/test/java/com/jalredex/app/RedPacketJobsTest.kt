/*
 * Drives red packets through ChatActivity against StandIn, checking results by reading packets
 * back from the server. Tests cover direct and group sends through the send panel and the
 * validation toasts. They also cover a retry after a held send, claiming with the coin rain and
 * reopening, and a packet already emptied by someone else. setUp stops GlobalRealtime, resets the
 * server, befriends me and bob, and signs in as me. The open, shown and messages helpers come from
 * ChatJobsTest's companion.
 */
package com.jalredex.app

import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.gson.JsonObject
import com.jalredex.app.ChatJobsTest.Companion.messages
import com.jalredex.app.ChatJobsTest.Companion.open
import com.jalredex.app.ChatJobsTest.Companion.shown
import com.jalredex.app.databinding.ActivitySendRedPacketBinding
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Red packets in the chat (issue 9), through ChatActivity against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class RedPacketJobsTest {
    companion object {
        @JvmStatic @BeforeClass fun server() { StandIn.start() }
    }

    private val ctx get() = RuntimeEnvironment.getApplication()
    private lateinit var me: StandIn.User
    private lateinit var bob: StandIn.User
    /**
     * Set in each setUp to the direct conversation between me and bob.
     */
    private var cid = 0

    @After fun tearDown() = StandIn.finish(ctx)

    @Before
    fun setUp() {
        GlobalRealtime.stop()
        StandIn.reset()
        me = StandIn.register("我")
        bob = StandIn.register("Bob")
        cid = StandIn.befriend(me, bob)
        StandIn.signIn(ctx, me)
    }

    /**
     * The panel's views are bound from the first child of sendRedPacketPanelHost after the click,
     * so the panel must already be in the host when the click returns.
     */
    private fun openPanel(a: ChatActivity): ActivitySendRedPacketBinding {
        idleUntil("red packet button") { a.binding.btnRedPacket.visibility == View.VISIBLE }
        a.binding.btnRedPacket.performClick()
        return ActivitySendRedPacketBinding.bind(a.binding.sendRedPacketPanelHost.getChildAt(0))
    }

    /**
     * A null count leaves the count field untouched, as in direct chats where the count row is
     * hidden. The greeting is always overwritten, with empty as the default.
     */
    private fun send(p: ActivitySendRedPacketBinding, count: String?, amount: String, greeting: String = "") {
        count?.let { p.inputCount.setText(it) }
        p.inputAmount.setText(amount)
        p.inputGreeting.setText(greeting)
        p.btnSendPacket.performClick()
    }

    /**
     * Takes the last red_packet message in the conversation whose content holds the greeting. It
     * reads the packet id from it and fetches the packet as u. If no message matches, last throws.
     */
    private fun packet(cid: Int, u: StandIn.User, greeting: String): JsonObject {
        val msg = messages(cid, u).last { it["type"].asString == "red_packet" && it["content"].asString.contains(greeting) }
        return StandIn.call("GET", "/v1/red-packets/${RedPacketFormat.packetIdFromContent(msg["content"].asString)}", null, u.accessToken)
    }

    /**
     * Sends as another user straight through the API, with a fresh clientMsgId each call, and
     * returns the new packetId.
     */
    private fun sendAs(u: StandIn.User, cid: Int, mode: String, count: Int, cents: Int, greeting: String) =
        StandIn.call(
            "POST", "/v1/red-packets/send",
            mapOf("conversationId" to cid, "greeting" to greeting, "clientMsgId" to UUID.randomUUID().toString(), "mode" to mode, "count" to count, "totalCents" to cents),
            u.accessToken,
        )["packetId"].asInt

    /** Taps the bubble showing [greeting] and returns the open dialog. */
    private fun tapPacket(a: ChatActivity, greeting: String): Dialog {
        idleUntil { shown(a, greeting) != null }
        var v: View = shown(a, greeting)!!
        // Climbs from the greeting's text view up to the nearest ancestor that has a click
        // listener, which is the bubble's tap target.
        while (!v.hasOnClickListeners()) v = v.parent as View
        v.performClick()
        return ShadowDialog.getLatestDialog()
    }

    @Test
    fun sendsDirectRedPacket() {
        val a = open(cid)
        val p = openPanel(a)
        assertEquals(View.GONE, p.countRow.visibility)
        // With "1,5" read as 1.5 yuan, the server must record 150 cents, as asserted below.
        send(p, null, "1,5", "发财")
        idleUntil("bubble and toast") { shown(a, "发财") != null && ShadowToast.getTextOfLatestToast() == ctx.getString(R.string.red_packet_send_ok) }
        // A successful send hides the panel, so later sends must reopen it.
        assertEquals(View.GONE, a.binding.sendRedPacketPanelHost.visibility)
        val pk = packet(cid, me, "发财")
        assertEquals("direct", pk["mode"].asString)
        assertEquals(150, pk["totalCents"].asInt)
    }

    @Test
    fun aRetryAfterALostReplyIsTheSameSend() {
        val a = open(cid)
        val p = openPanel(a)
        // The server holds the send past the app's read timeout, then takes it.
        synchronized(StandIn.server) {
            // The wait ends when the button is enabled again, which shows the app gave up on the
            // held request while the lock was still held.
            send(p, null, "2", "重发")
            idleUntil("send failed") { p.btnSendPacket.isEnabled }
        }
        // The retry goes out after the lock is released. The single matching message checked below
        // shows the server treated both attempts as one send.
        p.btnSendPacket.performClick()
        idleUntil("sent") { ShadowToast.getTextOfLatestToast() == ctx.getString(R.string.red_packet_send_ok) }
        assertEquals(1, messages(cid, me).count { it["type"].asString == "red_packet" && it["content"].asString.contains("重发") })
    }

    @Test
    fun sendsLuckyAndEqualGroupPackets() {
        val carol = StandIn.register("Carol")
        StandIn.befriend(me, carol)
        val gid = StandIn.createGroup(me, "红包群", bob, carol)
        val a = open(gid, "group")
        var p = openPanel(a)
        // Count "0" and then amount "0" are each rejected with their own toast, checked at once
        // with no idling.
        send(p, "0", "3")
        assertEquals(ctx.getString(R.string.red_packet_count_invalid), ShadowToast.getTextOfLatestToast())
        send(p, "2", "0")
        assertEquals(ctx.getString(R.string.red_packet_amount_invalid), ShadowToast.getTextOfLatestToast())
        // Lucky mode is the default, so 2 packets for 3 yuan are stored as group_lucky with
        // totalCents 300.
        send(p, "2", "3", "手气")
        idleUntil("lucky bubble") { shown(a, "手气") != null }
        p = openPanel(a)
        // In equal mode the amount is per person: 2 people at 1 yuan gives perPersonCents 100 and
        // totalCents 200.
        p.modeEqual.isChecked = true
        send(p, "2", "1", "平分")
        idleUntil("equal bubble") { shown(a, "平分") != null }
        val lucky = packet(gid, me, "手气")
        // Fields are compared as strings so one list holds both the mode and the numbers.
        assertEquals(listOf("group_lucky", "2", "300"), listOf(lucky["mode"].asString, lucky["count"].asString, lucky["totalCents"].asString))
        val equal = packet(gid, me, "平分")
        assertEquals(listOf("group_equal", "100", "200"), listOf(equal["mode"].asString, equal["perPersonCents"].asString, equal["totalCents"].asString))
    }

    @Test
    fun claimsOnceWithCoinRainAndShowsTheSameAmountAgain() {
        // Bob sends 88 cents before the chat opens, so the bubble arrives with the history.
        val packetId = sendAs(bob, cid, "direct", 1, 88, "给你的")
        val a = open(cid)
        val d = tapPacket(a, "给你的")
        var rained = false
        (d.findViewById<ViewGroup>(R.id.openPacketScrim)).setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
            override fun onChildViewAdded(parent: View, child: View) { rained = rained || child is RedPacketCoinRainView }
            override fun onChildViewRemoved(parent: View, child: View) {}
        })
        d.findViewById<View>(R.id.btnOpenPacket).performClick()
        val result = d.findViewById<TextView>(R.id.openResult)
        idleUntil("claimed") { result.visibility == View.VISIBLE }
        // 88 cents is shown as "0.88 元".
        assertEquals("0.88 元", result.text.toString())
        assertTrue(rained)
        d.dismiss()
        // Tapping the same bubble again must show the stored amount and hide the open button
        // without claiming again.
        val again = tapPacket(a, "给你的")
        idleUntil("shown again") { again.findViewById<TextView>(R.id.openResult).visibility == View.VISIBLE }
        assertEquals("0.88 元", again.findViewById<TextView>(R.id.openResult).text.toString())
        assertEquals(View.GONE, again.findViewById<View>(R.id.btnOpenPacket).visibility)
        // A claimedCount of 1 proves the second tap did not claim a second time.
        assertEquals(1, StandIn.call("GET", "/v1/red-packets/$packetId", null, me.accessToken)["claimedCount"].asInt)
    }

    @Test
    fun emptyPacketShowsServerMessage() {
        val carol = StandIn.register("Carol")
        StandIn.befriend(bob, carol)
        val gid = StandIn.createGroup(bob, "抢红包", me, carol)
        // The single 10-cent share is taken by carol through the API, so the packet is empty
        // before me taps it.
        val packetId = sendAs(bob, gid, "group_lucky", 1, 10, "先到先得")
        StandIn.call("POST", "/v1/red-packets/$packetId/open", null, carol.accessToken)
        val a = open(gid, "group")
        val d = tapPacket(a, "先到先得")
        val btn = d.findViewById<View>(R.id.btnOpenPacket)
        btn.performClick()
        // The toast shows the server's own message text unchanged.
        idleUntil("sold-out toast") { ShadowToast.getTextOfLatestToast() == "红包已被领完" }
        // After the failed open the button is enabled again.
        idleUntil { btn.isEnabled }
    }
}
