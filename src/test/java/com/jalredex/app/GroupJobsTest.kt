/*
 * Exercises group management end to end: each test starts from a group Team owned by Alice with
 * members Bob and Carol, while Dave is a friend of Alice and Bob outside it. A test signs in as
 * one role, opens the real activity, and drives it through clicks, dialogs, popups and started
 * intents. It then checks the outcome by querying the group through StandIn.call, or by trying to
 * send as a member. The view helpers walk the whole view tree, so taps find their targets by
 * visible text rather than by id, and next follows the intent the current screen last started.
 */
package com.jalredex.app

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.gson.JsonObject
import com.jalredex.app.db.AppDatabase
import com.jalredex.app.db.ChatMessageEntity
import com.yalantis.ucrop.UCropActivity
import java.io.File
import java.io.IOException
import kotlinx.coroutines.runBlocking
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

/** The group jobs (issue 12), through the app's own screens against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class GroupJobsTest {
    companion object {
        /**
         * The StandIn start runs once for the class. The per-test state is rebuilt by reset in
         * setUp.
         */
        @JvmStatic @BeforeClass fun server() { StandIn.start() }
    }

    /**
     * This is a getter, so each access fetches the application again rather than caching it.
     */
    private val ctx: Context get() = RuntimeEnvironment.getApplication()
    private lateinit var alice: StandIn.User // owner
    private lateinit var bob: StandIn.User // member
    private lateinit var carol: StandIn.User // member
    private lateinit var dave: StandIn.User // friend of alice and bob, not in the group
    /**
     * Holds the group's conversation id from setUp. It is used in every group path and
     * conversationId extra.
     */
    private var cid = 0

    @Before fun setUp() {
        StandIn.reset()
        alice = StandIn.register("Alice"); bob = StandIn.register("Bob")
        carol = StandIn.register("Carol"); dave = StandIn.register("Dave")
        // Befriending Dave with both Alice and Bob lets him appear in the owner's and a member's
        // invite lists.
        listOf(bob, carol, dave).forEach { StandIn.befriend(alice, it) }
        StandIn.befriend(bob, dave)
        cid = StandIn.createGroup(alice, "Team", bob, carol)
    }

    @After fun tearDown() = StandIn.finish(ctx)

    // ---- helpers ----

    /** Lets a screen's first load land before the test types over it. */
    private fun settle() = repeat(15) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }

    /**
     * Yields the views lazily in depth-first pre-order: each parent comes before its children, and
     * the view itself comes first.
     */
    private fun all(v: View): Sequence<View> = sequence {
        yield(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) yieldAll(all(v.getChildAt(i)))
    }

    /**
     * Matches only TextViews whose whole text equals t.
     */
    private fun View.has(t: String) = all(this).any { it is TextView && it.text.toString() == t }

    /** Taps the nearest clickable view around the text [t], or the view with [button] next to it. */
    private fun View.tap(t: String, button: String? = null) {
        // Takes the first match in pre-order and fails with the missing text if there is none.
        var v: View = all(this).firstOrNull { it is TextView && it.text.toString() == t } ?: error("no '$t'")
        if (button != null) {
            // Climbs from the matched text to the nearest ancestor whose subtree also holds the
            // button text, such as a row with its invite button. It then targets that button.
            while (!v.has(button)) v = v.parent as View
            v = all(v).first { it is TextView && it.text.toString() == button }
        }
        // Climbs to the first view, the target itself included, that has a click listener, so
        // tapping a label clicks its row.
        while (!v.hasOnClickListeners()) v = v.parent as View
        v.performClick()
    }

    /**
     * setup() brings the activity through creation to a resumed, visible state before it is
     * returned.
     */
    private fun <T : Activity> open(cls: Class<T>, i: Intent): T = Robolectric.buildActivity(cls, i).setup().get()

    private fun info(as_: StandIn.User): GroupInfoActivity {
        StandIn.signIn(ctx, as_)
        // The screen is opened only after signing in, so it loads the group as that user.
        val a = open(GroupInfoActivity::class.java, Intent(ctx, GroupInfoActivity::class.java).putExtra("conversationId", cid))
        // The info screen is returned only once its member grid has children.
        idleUntil("group info") { a.binding.memberGrid.childCount > 0 }
        return a
    }

    /** Follows the screen [from] started last. */
    private fun next(from: Activity): Activity {
        // nextStartedActivity consumes the intent, and the class is resolved from the explicit
        // component the intent must carry.
        val i = shadowOf(from).nextStartedActivity
        return open(Class.forName(i.component!!.className).asSubclass(Activity::class.java), i)
    }

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun ok(input: String? = null) {
        val d = dialog()
        // When input is given, it fills the dialog's first EditText before the positive button is
        // pressed. An empty string still clears the field.
        if (input != null) all(d.window!!.decorView).filterIsInstance<EditText>().first().setText(input)
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    private fun popup(t: String) = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.tap(t)
    /**
     * myRole in the answer is relative to the token's user, which defaults to Alice.
     */
    private fun group(u: StandIn.User = alice): JsonObject = StandIn.call("GET", "/v1/groups/$cid", token = u.accessToken)
    private fun memberIds() = group().getAsJsonArray("members").map { it.asJsonObject["userId"].asInt }
    /**
     * Each probe really sends "hi", and a refused send surfaces as IOException, giving false.
     */
    private fun canSend(u: StandIn.User) = try { StandIn.send(u, cid, "hi"); true } catch (e: IOException) { false }
    private fun s(id: Int) = ctx.getString(id)

    // ---- jobs ----
    @Test fun createsGroupFromFriendsAndOpensItsChat() {
        StandIn.signIn(ctx, alice)
        val a = open(CreateGroupActivity::class.java, Intent(ctx, CreateGroupActivity::class.java))
        idleUntil("friends") { a.window.decorView.has("Dave") }
        a.window.decorView.tap("Dave")
        a.findViewById<EditText>(R.id.inputName).setText("周末")
        a.findViewById<View>(R.id.btnCreate).performClick()
        // peek leaves the intent in place, so the next line can still consume it.
        idleUntil("chat") { shadowOf(a).peekNextStartedActivity() != null }
        val chat = shadowOf(a).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, chat.component!!.className)
        val newCid = chat.getIntExtra("conversationId", 0)
        // Fetching the group as Dave shows that the tapped friend became a plain member of the new
        // conversation.
        val g = StandIn.call("GET", "/v1/groups/$newCid", token = dave.accessToken)
        assertEquals("周末", g.getAsJsonObject("group")["name"].asString)
        assertEquals("member", g["myRole"].asString)
    }

    @Test fun showsEachRoleItsOwnControls() {
        // Carol becomes an admin on the server before any screen loads.
        StandIn.server.makeAdmin(cid, carol.id)
        fun shown(a: GroupInfoActivity) = with(a.binding) {
            // The booleans follow this button order, so each expected list below reads dissolve,
            // transfer, clear, leave, mute all, name, notice, hint.
            listOf(btnDissolve, btnTransfer, btnClear, btnLeave, btnMuteAll, btnEditName, btnEditNotice, memberAdminHint)
                .map { it.visibility == View.VISIBLE }
        }
        val owner = info(alice)
        // The owner sees every control except leave, plus the remove tile in the grid.
        assertEquals(listOf(true, true, true, false, true, true, true, true), shown(owner))
        assertTrue(owner.binding.memberGrid.has(s(R.string.group_grid_remove)))
        // The admin can leave and has the moderation and edit controls, but not dissolve, transfer
        // or clear.
        assertEquals(listOf(false, false, false, true, true, true, true, true), shown(info(carol)))
        val member = info(bob)
        // A plain member sees only leave, but can still invite through the grid.
        assertEquals(listOf(false, false, false, true, false, false, false, false), shown(member))
        assertFalse(member.binding.memberGrid.has(s(R.string.group_grid_remove)))
        assertTrue(member.binding.memberGrid.has(s(R.string.group_invite_action)))
    }

    @Test fun renamesTheGroup() {
        val a = info(alice)
        a.binding.btnEditName.performClick()
        // The rename goes through the dialog's text field, then is checked both on screen and on
        // the server.
        ok("新群名")
        idleUntil("renamed") { a.binding.groupTitle.text.toString() == "新群名" }
        assertEquals("新群名", group().getAsJsonObject("group")["name"].asString)
    }

    @Test fun editsAndReadsTheNotice() {
        val a = info(alice)
        a.binding.btnEditNotice.performClick()
        val edit = next(a)
        settle()
        edit.findViewById<EditText>(R.id.inputNotice).setText("周五开会")
        edit.findViewById<View>(R.id.btnPublish).performClick()
        // The edit screen finishing marks the publish as done.
        idleUntil("published") { edit.isFinishing }
        val b = info(bob)
        // Bob sees the notice text on his own info screen.
        assertTrue(b.binding.groupNotice.text.contains("周五开会"))
        b.binding.btnViewNotice.performClick()
        val view = next(b)
        idleUntil("notice") { view.findViewById<EditText>(R.id.inputNotice).text.toString() == "周五开会" }
        // Bob's view of the notice hides the publish button, making it read-only.
        assertEquals(View.GONE, view.findViewById<View>(R.id.btnPublish).visibility)
    }

    @Test fun changesTheGroupAvatar() {
        val a = info(alice)
        a.binding.btnChangeGroupAvatar.performClick()
        val pick = shadowOf(a).nextStartedActivityForResult
        // The avatar picker is a GET_CONTENT request started for result.
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        val src = File(ctx.cacheDir, "pick.png")
        // A real 40×30 PNG is written, so the crop step has an image it can decode.
        src.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Answering the pick makes the activity start the crop screen for result next.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(src)))
        val cropReq = shadowOf(a).nextStartedActivityForResult
        val crop = Robolectric.buildActivity(UCropActivity::class.java, cropReq.intent).setup().get()
        // UCropActivity runs for real under Robolectric, and its own result code and intent are
        // forwarded to the info screen.
        shadowOf(a).receiveResult(cropReq.intent, shadowOf(crop).resultCode, shadowOf(crop).resultIntent)
        // A missing avatarUrl yields null, which is not equal to false, so the wait lasts until
        // the field is present and non-null.
        idleUntil("patched") { group().getAsJsonObject("group")["avatarUrl"]?.isJsonNull == false }
    }

    @Test fun viewsAllMembers() {
        val a = info(alice)
        a.binding.linkViewAllMembers.performClick()
        val all = next(a)
        val grid = all.findViewById<ViewGroup>(R.id.memberGrid)
        // Three tiles, Alice, Bob and Carol, confirm that Dave, who is not in the group, is left
        // out.
        idleUntil("members") { grid.childCount == 3 }
        assertTrue(grid.has("Alice") && grid.has("Bob") && grid.has("Carol"))
    }

    @Test fun mutesAndUnmutesAMember() {
        val a = info(alice)
        a.binding.memberGrid.tap("Bob")
        popup(s(R.string.group_member_action_mute))
        // A non-empty duration mutes Bob, so his probe sends start failing.
        ok("30")
        idleUntil("muted") { !canSend(bob) }
        a.binding.memberGrid.tap("Bob")
        popup(s(R.string.group_member_action_mute))
        // Submitting an empty duration through the same menu lifts the mute.
        ok("")
        idleUntil("unmuted") { canSend(bob) }
    }

    @Test fun removesMembersFromTheGridAndFromTheMemberList() {
        val a = info(alice)
        // The grid's remove tile opens a separate candidates screen.
        a.binding.memberGrid.tap(s(R.string.group_grid_remove))
        val remove = next(a)
        idleUntil("candidates") { remove.window.decorView.has("Bob") }
        remove.window.decorView.tap("Bob")
        ok()
        idleUntil("bob removed") { bob.id !in memberIds() }
        // The second removal goes through the all-members list on the same info screen, using the
        // member popup instead.
        a.binding.linkViewAllMembers.performClick()
        val list = next(a)
        val grid = list.findViewById<ViewGroup>(R.id.memberGrid)
        idleUntil("members") { grid.has("Carol") }
        grid.tap("Carol")
        popup(s(R.string.group_member_action_remove))
        ok()
        idleUntil("carol removed") { carol.id !in memberIds() }
    }

    @Test fun adminInviteAddsTheFriendAtOnce() {
        val a = info(alice)
        a.binding.memberGrid.tap(s(R.string.group_invite_action))
        val inv = next(a)
        // The default is false, so a missing extra fails the assertion instead of passing by
        // default.
        assertTrue(inv.intent.getBooleanExtra("inviteAddsDirectly", false))
        idleUntil("friends") { inv.window.decorView.has("Dave") }
        // The button argument taps Dave's invite button rather than his row.
        inv.window.decorView.tap("Dave", s(R.string.group_invite_action))
        idleUntil("added") { dave.id in memberIds() }
    }

    @Test fun memberInviteWaitsForTheOwnersApproval() {
        val b = info(bob)
        b.binding.memberGrid.tap(s(R.string.group_invite_action))
        val inv = next(b)
        // The default is true, so this passes only if the member's screen really carries false.
        assertFalse(inv.intent.getBooleanExtra("inviteAddsDirectly", true))
        idleUntil("friends") { inv.window.decorView.has("Dave") }
        inv.window.decorView.tap("Dave", s(R.string.group_invite_action))
        // Dave's row disappears once the request is sent, yet he is not added until the owner
        // accepts.
        idleUntil("hidden") { !inv.window.decorView.has("Dave") }
        assertFalse(dave.id in memberIds())
        StandIn.signIn(ctx, alice)
        val req = open(RequestsActivity::class.java, Intent(ctx, RequestsActivity::class.java))
        // Alice approves the pending invite from her requests screen.
        idleUntil("request") { req.window.decorView.has(s(R.string.accept)) }
        req.window.decorView.tap(s(R.string.accept))
        idleUntil("approved") { dave.id in memberIds() }
    }

    @Test fun transfersOwnership() {
        val a = info(alice)
        a.binding.btnTransfer.performClick()
        val t = next(a)
        idleUntil("candidates") { t.window.decorView.has("Bob") }
        t.window.decorView.tap("Bob")
        ok()
        // Alice's myRole changing is the sign that the transfer landed.
        idleUntil("transferred") { group()["myRole"].asString != "owner" }
        assertEquals(bob.id, group().getAsJsonObject("group")["ownerUserId"].asInt)
    }

    @Test fun mutesEveryone() {
        val a = info(alice)
        a.binding.btnMuteAll.performClick()
        idleUntil("mute all") { group().getAsJsonObject("group")["muteAll"].asBoolean }
        assertFalse(canSend(bob))
        // A newly opened info screen, loaded while muteAll is set, gives the second click that
        // turns it off.
        info(alice).binding.btnMuteAll.performClick()
        idleUntil("unmute all") { !group().getAsJsonObject("group")["muteAll"].asBoolean }
        assertTrue(canSend(bob))
    }

    @Test fun dissolvesTheGroupAndTheChatTurnsReadOnly() {
        val a = info(alice)
        a.binding.btnDissolve.performClick()
        ok()
        // A dissolved group shows the owner the leave button instead of dissolve.
        idleUntil("dissolved") { a.binding.btnLeave.visibility == View.VISIBLE }
        assertEquals(View.GONE, a.binding.btnDissolve.visibility)
        assertFalse(canSend(bob))
        StandIn.signIn(ctx, bob)
        val chat = open(ChatActivity::class.java, Intent(ctx, ChatActivity::class.java)
            .putExtra("conversationId", cid).putExtra("title", "Team").putExtra("convKind", "group"))
        // For Bob, the dissolved group's chat hides the composer bar.
        idleUntil("read-only") { chat.findViewById<View>(R.id.composerBar).visibility == View.GONE }
    }

    @Test fun leavesTheGroup() {
        val b = info(bob)
        b.binding.btnLeave.performClick()
        ok()
        idleUntil("left") { b.isFinishing }
        // Leaving finishes the info screen and starts the main shell.
        assertEquals(MainShellActivity::class.java.name, shadowOf(b).nextStartedActivity.component!!.className)
        assertFalse(bob.id in memberIds())
    }

    @Test fun clearsTheHistoryHereAndOnTheServer() {
        val m = StandIn.send(bob, cid, "old")
        val dao = AppDatabase.getInstance(ctx).chatMessageDao()
        // Bob's message is also stored locally, keyed by its seq and id from the send answer, so
        // the clear must remove a local copy too.
        runBlocking { dao.upsert(ChatMessageEntity(cid, m["seq"].asInt, m["id"].asInt, m.toString())) }
        val a = info(alice)
        a.binding.btnClear.performClick()
        ok()
        // Zero items within a 50-message page shows that the server history is gone.
        idleUntil("cleared") { StandIn.call("GET", "/v1/conversations/$cid/messages?limit=50", token = alice.accessToken).getAsJsonArray("items").size() == 0 }
        idleUntil("local copy gone") { runBlocking { dao.getByMessageId(cid, m["id"].asInt) } == null }
    }
}
