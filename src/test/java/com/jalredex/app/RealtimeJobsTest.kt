/*
 * Checks that server pushes reach a running main shell: a friend request raises the contacts
 * badge, and a friend's message shows in the open conversation list. It also checks that after
 * logout nothing is delivered. Each test resets StandIn, registers two users and signs the app in
 * as the first. StandIn.finish then lets background work end before the next test.
 */
package com.jalredex.app

import android.content.Context
import android.view.View
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RealtimeJobsTest {
    companion object {
        @JvmStatic @BeforeClass fun server() { StandIn.start() }
    }

    private val ctx: Context get() = RuntimeEnvironment.getApplication()
    private lateinit var me: StandIn.User
    private lateinit var other: StandIn.User

    @Before fun setUp() {
        StandIn.reset()
        me = StandIn.register("小明")
        other = StandIn.register("小红")
        StandIn.signIn(ctx, me)
    }

    @After fun tearDown() = StandIn.finish(ctx)

    @Test fun friendRequestUpdatesContactsBadge() {
        val shell = accountOpenShell(me.id).get()
        val nav = shell.findViewById<BottomNavigationView>(R.id.bottomNav)
        StandIn.call("POST", "/v1/friends/requests", mapOf("toUserId" to me.id), other.accessToken)
        // Pumps the main looper until the badge reads 1, failing after 30 s.
        idleUntil { nav.getBadge(R.id.nav_contacts)?.number == 1 }
    }

    @Test fun messageShowsInOpenConversationList() {
        val cid = StandIn.befriend(other, me)
        val shell = accountOpenShell(me.id).get()
        StandIn.send(other, cid, "晚上一起吃饭")
        idleUntil { shell.findViewById<View>(R.id.convContainer).socialTexts().contains("晚上一起吃饭") }
    }

    @Test fun noEventAfterLogout() {
        val cid = StandIn.befriend(other, me)
        val shell = accountOpenShell(me.id).get()
        shell.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_me
        shell.tap(R.id.btnLogout)
        var events = 0
        // Registered only after logout, so the counter sees nothing from before sign-out.
        GlobalRealtime.registerInboxRefresh { events++ }
        StandIn.send(other, cid, "还在吗")
        // Longer than the reconnect delay, so a connection that survived logout would deliver.
        accountSettle(2500)
        assertEquals(0, events)
    }
}
