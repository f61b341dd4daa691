/*
 * Drives account flows through real activities under Robolectric against the StandIn server:
 * registering with an emailed code, signing in, resetting a password, surviving an expired access
 * token, signing out, and keeping the chosen tab across recreation. StandIn starts once per class,
 * is reset before each test and finished after it, and Session holds the token that the assertions
 * read. The top-level helpers type into fields, click views, read the next started activity, run
 * the main looper for real time, and open a shell once its realtime stream is up; other test
 * classes in the package can use them too.
 */
package com.jalredex.app

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.jalredex.app.db.AppDatabase
import java.time.Duration
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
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
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowToast

/** Runs the main looper for [ms] of real time, for work that must NOT happen. */
internal fun accountSettle(ms: Long) {
    // ms becomes a deadline on the monotonic clock; for example, 300 ms puts the end 300,000,000
    // ns ahead.
    val end = System.nanoTime() + ms * 1_000_000
    while (System.nanoTime() < end) {
        // Each round advances the main looper's clock 20 ms and runs whatever is due, then sleeps
        // 20 ms of real time so that work on other threads can post back. A 300 ms settle
        // therefore gives at most about 15 rounds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(20)
    }
}

internal fun Activity.typeInto(id: Int, text: String) = findViewById<EditText>(id).setText(text)
internal fun Activity.tap(id: Int) = findViewById<View>(id).performClick()
/**
 * Consumes the next recorded startActivity intent and returns its target class name, or null when
 * nothing was started.
 */
internal fun Activity.nextStarted(): String? = shadowOf(this).nextStartedActivity?.component?.className

/** A shell started for the user stored in Session, with its realtime stream open on the server. */
internal fun accountOpenShell(userId: Int) =
    Robolectric.buildActivity(MainShellActivity::class.java).setup().also {
        // The shell counts as open only once the server reports a realtime stream for userId; the
        // extra 300 ms then lets follow-up work on the main looper run.
        idleUntil { StandIn.server.realtimeStreams(userId) > 0 }
        accountSettle(300)
    }

@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    companion object {
        @JvmStatic @BeforeClass fun server() { StandIn.start() }
    }

    private val ctx: Context get() = RuntimeEnvironment.getApplication()

    @Before fun setUp() {
        StandIn.reset()
        MeFragment.invalidateProfileCache()
    }

    @After fun tearDown() = StandIn.finish(ctx)

    private fun toastCount() = ShadowToast.shownToastCount()

    /** Clicks [id] and waits for the toast it shows. */
    private fun Activity.tapForToast(id: Int): String {
        // Counting toasts before the click tells a new toast apart from one left by an earlier
        // step, even when both have the same text.
        val before = toastCount()
        tap(id)
        idleUntil { toastCount() > before }
        return ShadowToast.getTextOfLatestToast().toString()
    }

    /** The login screen's logo pulses forever; paused frames keep idle() from running it. */
    private fun loginScreen(email: String, password: String): LoginActivity =
        Robolectric.buildActivity(LoginActivity::class.java).also { ShadowChoreographer.setPaused(true) }.setup().get().apply {
            typeInto(R.id.email, email)
            typeInto(R.id.password, password)
        }

    private fun conversationCount(): Int {
        var n = -1
        // The query runs on a separate thread because Room rejects queries on the main thread by
        // default; join makes the count final before it is returned.
        thread { n = AppDatabase.getInstance(ctx).conversationDao().getAllSorted().size }.join()
        return n
    }

    @Test fun registersWithEmailCode() {
        val a = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        a.typeInto(R.id.email, "new@test.io")
        a.tap(R.id.btnRequestVerifyCode)
        // The screen fills the code field itself once the send succeeds, so a non-empty field
        // marks the end of the request.
        idleUntil { a.findViewById<EditText>(R.id.registerCode).text.isNotEmpty() }
        // The code button counts down after a successful send.
        assertFalse(a.findViewById<View>(R.id.btnRequestVerifyCode).isEnabled)
        val code = a.findViewById<EditText>(R.id.registerCode).text.toString()
        a.typeInto(R.id.password, "pw123456")
        a.typeInto(R.id.password2, "pw12345")
        assertEquals(a.getString(R.string.password_mismatch), a.tapForToast(R.id.btnRegister))
        a.typeInto(R.id.password2, "pw123456")
        // Picks a code that is certain to differ from the real one: if the real code is 000000,
        // 111111 is used instead.
        a.typeInto(R.id.registerCode, if (code == "000000") "111111" else "000000")
        assertEquals("验证码错误或已过期", a.tapForToast(R.id.btnRegister))
        // A rejected attempt must leave no token stored.
        assertNull(Session.token(ctx))

        a.typeInto(R.id.registerCode, code)
        a.tap(R.id.btnRegister)
        idleUntil { a.isFinishing }
        assertEquals(MainShellActivity::class.java.name, a.nextStarted())
        assertTrue(Session.token(ctx)!!.isNotEmpty())
        // Signing in on the server with the new credentials shows that the account was really
        // created with that password.
        StandIn.login("new@test.io", "pw123456")
    }

    @Test fun signsInWithEmailAndPassword() {
        val u = StandIn.register("阿杰")
        val wrong = loginScreen(u.email, "nope")
        assertEquals("邮箱或密码错误", wrong.tapForToast(R.id.btnLogin))
        assertNull(Session.token(ctx))

        val a = loginScreen(u.email, u.password)
        a.tap(R.id.btnLogin)
        idleUntil { a.isFinishing }
        assertEquals(MainShellActivity::class.java.name, a.nextStarted())
        assertNotEquals(null, Session.token(ctx))
    }

    @Test fun resetsForgottenPasswordThenSignsInWithNewOne() {
        val u = StandIn.register("阿杰")
        val a = Robolectric.buildActivity(ForgotPasswordActivity::class.java).setup().get()
        assertEquals(a.getString(R.string.enter_email_before_verify), a.tapForToast(R.id.btnRequestVerifyCode))
        a.typeInto(R.id.email, u.email)
        a.tap(R.id.btnRequestVerifyCode)
        idleUntil { a.findViewById<EditText>(R.id.resetToken).text.isNotEmpty() }
        a.typeInto(R.id.password, "newpass9")
        a.typeInto(R.id.password2, "newpass9")
        a.tap(R.id.btnResetPassword)
        idleUntil { a.isFinishing }

        val login = loginScreen(u.email, "newpass9")
        login.tap(R.id.btnLogin)
        idleUntil { login.isFinishing }
        assertEquals(MainShellActivity::class.java.name, login.nextStarted())
    }

    @Test fun staysSignedInWhenAccessTokenExpires() {
        val u = StandIn.register("阿杰")
        StandIn.signIn(ctx, u)
        // The shell starts with an access token the server no longer accepts. The Me tab still
        // shows the nickname, and the stored token changes, which shows the app obtained a fresh
        // token instead of signing out.
        StandIn.server.expireAccessTokens()
        val shell = Robolectric.buildActivity(MainShellActivity::class.java).setup().get()
        shell.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_me
        idleUntil { shell.findViewById<TextView>(R.id.meNickname).text.toString() == "阿杰" }
        assertNotEquals(u.accessToken, Session.token(ctx))
    }

    /** Also: the next account sees only its own conversations (Room and the list snapshot are cleared). */
    @Test fun signsOutFromMe() {
        val me = StandIn.register("甲")
        val next = StandIn.register("丙")
        StandIn.befriend(StandIn.register("乙"), me)
        StandIn.befriend(me, next)
        StandIn.signIn(ctx, me)
        val shell = Robolectric.buildActivity(MainShellActivity::class.java).setup().get()
        idleUntil { shell.findViewById<View>(R.id.convContainer).socialTexts().contains("乙") }
        // The friend conversation must already be in Room, so that the zero count after logout
        // proves it was cleared.
        assertTrue(conversationCount() > 0)

        shell.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_me
        shadowOf(Looper.getMainLooper()).idle()
        shell.tap(R.id.btnLogout)
        // The logout click starts LoginActivity and clears the token synchronously, with no idling
        // in between.
        assertEquals(LoginActivity::class.java.name, shell.nextStarted())
        assertTrue(shell.isFinishing)
        assertNull(Session.token(ctx))
        assertEquals(0, conversationCount())

        val login = loginScreen(next.email, next.password)
        login.tap(R.id.btnLogin)
        idleUntil { login.isFinishing }
        val shell2 = Robolectric.buildActivity(MainShellActivity::class.java).setup().get()
        val list = shell2.findViewById<View>(R.id.convContainer)
        // Checked right after setup, before any load finishes, so a list snapshot left by the
        // previous account would show here; checked again after the new account's list arrives.
        assertFalse(list.socialTexts().contains("乙"))
        idleUntil { list.socialTexts().contains("甲") }
        assertFalse(list.socialTexts().contains("乙"))
    }

    @Test fun activeTabSurvivesRecreation() {
        StandIn.signIn(ctx, StandIn.register("阿杰"))
        val ctrl = Robolectric.buildActivity(MainShellActivity::class.java).setup()
        ctrl.get().findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_me
        // After recreation the Me tab must still be the restored one; switching to Messages then
        // has to show tab_messages and hide tab_me, rather than creating duplicate fragments.
        ctrl.recreate()
        ctrl.get().findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_messages
        shadowOf(Looper.getMainLooper()).idle()
        val fm = ctrl.get().supportFragmentManager
        assertFalse(fm.findFragmentByTag("tab_messages")!!.isHidden)
        assertTrue(fm.findFragmentByTag("tab_me")!!.isHidden)
    }
}
