/*
 * Job tests for the splash screen, the main shell's tabs and the Me area. The file also holds
 * helpers shared with ConversationListJobsTest: a fresh signed-in user, a built shell, tab
 * switching, visible texts and generated PNG bytes. Tests cover splash routing, tabs keeping their
 * fragments, the Me summary, a stale profile answer after logout, and profile save. They also
 * cover avatar pick, crop and upload, the QR card, ending another session, media limits and the
 * avatar cache. Each test starts from freshSignedIn with MeFragment's profile cache cleared and
 * ends with StandIn.finish.
 */
package com.jalredex.app

import android.app.Activity
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.JsonParser
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.jalredex.app.api.Api
import com.yalantis.ucrop.UCropActivity
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.time.Duration
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

// Shared by the job tests of this file and ConversationListJobsTest.

internal val app get() = RuntimeEnvironment.getApplication()

/** A fresh stand-in and Room database; the app signed in as a new user [nick]. */
internal fun freshSignedIn(nick: String): StandIn.User {
  // The reset comes first so the new user lands in an empty server and database.
  StandIn.reset()
  return StandIn.register(nick).also { StandIn.signIn(app, it) }
}

/**
 * setup drives the activity to resumed, then one idle runs whatever that posted.
 */
internal fun mainShell(): FragmentActivity =
  Robolectric.buildActivity(MainShellActivity::class.java).setup().get().also { shadowOf(Looper.getMainLooper()).idle() }

internal fun selectTab(shell: Activity, itemId: Int) {
  shell.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = itemId
  // Idling applies the tab switch before callers check which fragment shows.
  shadowOf(Looper.getMainLooper()).idle()
}

/** The texts of the visible TextViews under [v], depth first. */
internal fun texts(v: View): List<String> =
  when {
    // A hidden view drops its whole subtree, children included.
    v.visibility != View.VISIBLE -> emptyList()
    v is TextView -> listOf(v.text.toString())
    v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
    else -> emptyList()
  }

/**
 * A black RGB PNG, size wide and twice as tall.
 */
internal fun pngBytes(size: Int): ByteArray =
  ByteArrayOutputStream().also { ImageIO.write(BufferedImage(size, size * 2, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()

@RunWith(RobolectricTestRunner::class)
class StartAndMeJobsTest {
  companion object {
    @JvmStatic @BeforeClass
    fun server() {
      StandIn.start()
    }
  }

  private lateinit var me: StandIn.User

  @After
  fun tearDown() = StandIn.finish(app)

  @Before
  fun setUp() {
    me = freshSignedIn("alice")
    // Stops a profile cached by an earlier test from showing.
    MeFragment.invalidateProfileCache()
  }

  @Test
  fun splashRoutesToLoginWithoutTokenAndToTheShellWithOne() {
    // Builds the splash, advances the looper clock by 2450 ms, requires the splash to be finishing
    // and returns the activity it started.
    fun routed(): String? {
      val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2450))
      assertTrue(splash.isFinishing)
      return shadowOf(splash).nextStartedActivity.component?.className
    }
    assertEquals(MainShellActivity::class.java.name, routed())
    Session.clear(app)
    // Without tokens the same splash routes to login.
    assertEquals(LoginActivity::class.java.name, routed())
  }

  @Test
  fun theFourTabsKeepTheirViews() {
    val shell = mainShell()
    val tags = listOf("tab_messages", "tab_contacts", "tab_discover", "tab_me")
    val frags = tags.map { shell.supportFragmentManager.findFragmentByTag(it)!! }
    val views = frags.map { it.requireView() }
    // nav_me is selected twice so that reselecting is checked too. Each step's expected visible
    // fragment is the matching entry of the list below.
    for ((i, item) in listOf(R.id.nav_contacts, R.id.nav_discover, R.id.nav_me, R.id.nav_me, R.id.nav_messages).withIndex()) {
      selectTab(shell, item)
      val shown = listOf(1, 2, 3, 3, 0)[i]
      assertEquals("step $i", frags.indices.map { it == shown }, frags.map { !it.isHidden })
    }
    // The same views and fragments after all switches show that tabs are hidden and shown, never
    // recreated.
    assertEquals(views, frags.map { it.requireView() })
    assertEquals(frags, tags.map { shell.supportFragmentManager.findFragmentByTag(it) })
  }

  @Test
  fun meTabShowsTheProfileSummary() {
    val shell = mainShell()
    selectTab(shell, R.id.nav_me)
    idleUntil("Me summary") { shell.findViewById<TextView>(R.id.meNickname).text.toString() == "alice" }
    assertEquals("alice", shell.findViewById<TextView>(R.id.meSubtitle).text.toString())
    // The initials come from the nickname: "alice" gives "A".
    assertEquals("A", shell.findViewById<TextView>(R.id.avatarInitials).text.toString())
    assertEquals(me.id, Session.userId(app))
    assertTrue(Session.canSendRedPacket(app))
  }

  @Test
  fun aProfileAnswerAfterLogoutIsNotTheNextAccounts() {
    // The server holds the Me tab's fetch until the user has logged out.
    val shell = synchronized(StandIn.server) { mainShell().also { it.findViewById<View>(R.id.btnLogout).performClick() } }
    // MeFragment's private io executor is read by reflection. Shutting it down and awaiting it
    // makes sure the held fetch has finished before the next account signs in.
    val io = MeFragment::class.java.getDeclaredField("io").apply { isAccessible = true }
      .get(shell.supportFragmentManager.findFragmentByTag("tab_me")) as ExecutorService
    io.shutdown()
    assertTrue(io.awaitTermination(30, TimeUnit.SECONDS))
    StandIn.signIn(app, StandIn.register("bob"))
    val next = mainShell()
    selectTab(next, R.id.nav_me)
    // Bob's nickname appearing shows that alice's late answer did not land on his shell.
    idleUntil("bob's summary") { next.findViewById<TextView>(R.id.meNickname).text.toString() == "bob" }
  }

  private fun openProfile(): ProfileActivity {
    val p = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
    // The profile counts as loaded once the QR view holds a bitmap.
    idleUntil("profile loaded") { p.findViewById<ImageView>(R.id.qrView).drawable is BitmapDrawable }
    return p
  }

  @Test
  fun profileSavesNicknameAndBio() {
    val p = openProfile()
    assertEquals("alice", p.findViewById<TextView>(R.id.nickname).text.toString())
    assertEquals(me.email, p.findViewById<TextView>(R.id.phoneLabel).text.toString())
    // Cleared here so the last assertion proves the save set it.
    MeFragment.profileDirty = false
    // Padded input, which the server must receive trimmed.
    p.findViewById<TextView>(R.id.nickname).text = "  小红 "
    p.findViewById<TextView>(R.id.bio).text = " 爱读书 "
    p.findViewById<View>(R.id.btnSave).performClick()
    idleUntil("save") { p.isFinishing }
    val u = StandIn.call("GET", "/v1/me", token = me.accessToken).getAsJsonObject("user")
    assertEquals(listOf("小红", "爱读书"), listOf(u["nickname"].asString, u["bio"].asString))
    assertTrue(MeFragment.profileDirty)
  }

  @Test
  fun avatarIsPickedCroppedAndUploaded() {
    val p = openProfile()
    p.findViewById<View>(R.id.avatarRow).performClick()
    // The pick result carries a file URI. The app then starts a crop, which runs in a real
    // UCropActivity whose result is fed back.
    val pick = shadowOf(p).nextStartedActivityForResult.intent
    val photo = File(p.cacheDir, "picked.png").apply { writeBytes(pngBytes(40)) }
    shadowOf(p).receiveResult(pick, Activity.RESULT_OK, android.content.Intent().setData(Uri.fromFile(photo)))
    val crop = shadowOf(p).nextStartedActivityForResult.intent
    val cropper = Robolectric.buildActivity(UCropActivity::class.java, crop).setup().get()
    // On failure, the message shows uCrop's error extra.
    assertEquals(shadowOf(cropper).resultIntent.extras?.get("ucrop.error").toString(), Activity.RESULT_OK, shadowOf(cropper).resultCode)
    shadowOf(p).receiveResult(crop, Activity.RESULT_OK, shadowOf(cropper).resultIntent)
    val field = p.findViewById<TextView>(R.id.avatarUrl)
    // The upload is done when the field shows a server media path.
    idleUntil("upload") { field.text.startsWith("/v1/media/") }
    assertEquals(app.getString(R.string.avatar_upload_ok), ShadowToast.getTextOfLatestToast())
    assertTrue(Api.getPublicBytes(field.text.toString()).isNotEmpty())
  }

  @Test
  fun qrCardShowsTheServersCard() {
    val bmp = (openProfile().findViewById<ImageView>(R.id.qrView).drawable as BitmapDrawable).bitmap
    // Copies the ARGB pixels for ZXing to decode.
    val px = IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }
    val text = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bmp.width, bmp.height, px)))).text
    // The decoded text, parsed as JSON, must equal the server's card.
    assertEquals(StandIn.call("GET", "/v1/me/qr-card", token = me.accessToken), JsonParser.parseString(text))
  }

  @Test
  fun sessionsListEndsAnotherDevice() {
    // A second login adds a second session for the same user.
    val other = StandIn.login(me.email, me.password)
    val s = Robolectric.buildActivity(SessionsActivity::class.java).setup().get()
    val list = s.findViewById<LinearLayout>(R.id.sessionContainer)
    idleUntil("two sessions") { list.childCount == 2 }
    val rows = (0 until 2).map { list.getChildAt(it) as ViewGroup }
    // The current device's row is the one whose first text holds " · 本机\n".
    val (mine, theirs) = rows.partition { texts(it)[0].contains(" · 本机\n") }
    assertEquals(1, mine.size)
    assertTrue(texts(theirs[0])[0], Regex("[^\\n]+\\n有效期至 \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d").matches(texts(theirs[0])[0]))
    // The current row has only its text. The other row's second child is its end button.
    assertEquals(1, mine[0].childCount)
    (theirs[0].getChildAt(1) as Button).performClick()
    idleUntil("one session") { list.childCount == 1 && texts(list)[0].contains(" · 本机\n") }
    // Both the ended device's access token and its refresh token must be rejected, while our own
    // token still works.
    for (call in listOf({ StandIn.call("GET", "/v1/me", token = other.accessToken) },
      { StandIn.call("POST", "/v1/auth/refresh", mapOf("refreshToken" to other.refreshToken)) })) {
      try {
        call()
        fail("the ended device is still served")
      } catch (_: IOException) {
      }
    }
    StandIn.call("GET", "/v1/me", token = me.accessToken)
  }

  @Test
  fun mediaLimitsComeFromTheServerAtStart() {
    // Limits are fetched at start, so the test waits. 20 shl 20 is 20 MiB for images, 50 MiB for
    // files and 100 MiB for video.
    idleUntil("limits") { MediaLimits.imageMaxBytes == 20L shl 20 }
    assertEquals(listOf(50L shl 20, 100L shl 20), listOf(MediaLimits.fileMaxBytes, MediaLimits.videoMaxBytes))
  }

  @Test
  fun avatarLoadedOnceIsServedFromTheCache() {
    val url = Api.postUpload(me.accessToken, "a.png", "image/png", pngBytes(32))["mediaUrl"].asString
    StandIn.call("PATCH", "/v1/me", mapOf("avatarUrl" to url), me.accessToken)
    val first = mainShell().also { selectTab(it, R.id.nav_me) }
    // Hidden initials mean the avatar bitmap is showing.
    idleUntil("avatar") { first.findViewById<View>(R.id.avatarInitials).visibility == View.GONE }
    val bmp = (first.findViewById<ImageView>(R.id.meAvatar).drawable as BitmapDrawable).bitmap
    val saved = System.getProperty("jalredex.baseUrl")
    System.setProperty("jalredex.baseUrl", "http://127.0.0.1:9")
    try {
      // Nothing can be fetched now; the next Me tab and the loader both get the cached bitmap.
      val second = mainShell().also { selectTab(it, R.id.nav_me) }
      assertEquals(View.GONE, second.findViewById<View>(R.id.avatarInitials).visibility)
      // assertSame requires the very same bitmap instance, so it came from the cache.
      assertSame(bmp, (second.findViewById<ImageView>(R.id.meAvatar).drawable as BitmapDrawable).bitmap)
      assertSame(bmp, AvatarRemoteLoader.fetchAvatarToCache(url))
    } finally {
      // Restores the base URL even if an assertion fails.
      System.setProperty("jalredex.baseUrl", saved)
    }
  }
}
