/*
 * Covers publishing moments and the wallet screen. Each test registers users through StandIn,
 * signs one in, and opens the activity with socialOpen. It then checks both the on-screen text and
 * what the server returns. Media picking is simulated by clicking a picker button in the publish
 * dialog and answering the started for-result intent with a file URI from the cache dir. Wallet
 * amounts are set in cents through red packets and read on screen in yuan.
 */
package com.jalredex.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import com.jalredex.app.api.Api
import java.io.File
import java.io.RandomAccessFile
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MomentsWalletJobsTest {
    companion object {
        @JvmStatic @BeforeClass fun server() { StandIn.start() }
    }

    private val ctx: Context get() = RuntimeEnvironment.getApplication()

    /**
     * Every test starts from a reset server state and registers its own users.
     */
    @Before fun setUp() = StandIn.reset()

    @After fun tearDown() = StandIn.finish(ctx)

    /** Taps a picker button of the publish dialog and answers the picker with [file]. */
    private fun pick(a: Activity, button: Int, file: File) {
        // The button is found in the latest dialog, which is the publish dialog opened just
        // before.
        ShadowDialog.getLatestDialog().findViewById<View>(button).performClick()
        // Each pick is answered with RESULT_OK and the file's URI as data.
        val req = shadowOf(a).nextStartedActivityForResult
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    /**
     * Writes the bytes to a named file in the cache dir, replacing any earlier file of that name.
     */
    private fun file(name: String, bytes: ByteArray) = File(ctx.cacheDir, name).apply { writeBytes(bytes) }

    @Test fun publishTextImageAndVideoShowsInOwnAndFriendsFeed() {
        val me = StandIn.register("我")
        val friend = StandIn.register("阿F")
        StandIn.befriend(me, friend)
        StandIn.signIn(ctx, me)
        val m = socialOpen(MomentsActivity::class.java)
        m.findViewById<View>(R.id.btnPublishMoment).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        // The bytes are kept so the downloaded copy can be compared byte for byte.
        val image = "image-bytes".toByteArray()
        pick(m, R.id.btnPublishPickImage, file("a.jpg", image))
        pick(m, R.id.btnPublishPickVideo, file("v.mp4", "video-bytes".toByteArray()))
        // The hint counts one image and one video, showing that both picks were accepted.
        idleUntil { dialog.findViewById<View>(R.id.publishMediaHint).socialTexts() == "已选 1 张图片，1 个视频" }
        dialog.findViewById<EditText>(R.id.publishInput).setText("今天天气真好")
        dialog.findViewById<View>(R.id.btnPublishSend).performClick()
        // The publish is done once the dialog has closed and the text shows in the feed.
        idleUntil { !dialog.isShowing && m.socialScreen.socialTexts().contains("今天天气真好") }
        assertTrue(m.socialScreen.socialTexts().contains("▶ 视频"))
        val feed = m.findViewById<android.view.ViewGroup>(R.id.momentContainer)
        // Searches the feed's view tree recursively for any ImageView.
        fun hasImage(v: View): Boolean = v is ImageView || (v is android.view.ViewGroup && (0 until v.childCount).any { hasImage(v.getChildAt(it)) })
        assertTrue(hasImage(feed))
        // The friend sees it too, with the uploaded image.
        val media = socialItems("/v1/moments", friend).single()["media"].asJsonArray.map { it.asJsonObject }
        assertEquals(listOf("image", "video"), media.map { it["type"].asString })
        assertArrayEquals(image, Api.getPublicBytes(media[0]["url"].asString))
        StandIn.signIn(ctx, friend)
        val theirs = socialOpen(MomentsActivity::class.java)
        // The friend's screen shows the author's nick and the text joined by a newline.
        idleUntil { theirs.socialScreen.socialTexts().contains("我\n今天天气真好") }
    }

    @Test fun emptyOrOversizeMomentIsNotSent() {
        val me = StandIn.register("我")
        StandIn.signIn(ctx, me)
        val m = socialOpen(MomentsActivity::class.java)
        m.findViewById<View>(R.id.btnPublishMoment).performClick()
        // setLength makes the file one byte over the image/jpeg limit without writing its content.
        val big = File(ctx.cacheDir, "big.jpg").apply { RandomAccessFile(this, "rw").use { it.setLength(MediaLimits.maxForMime("image/jpeg") + 1) } }
        pick(m, R.id.btnPublishPickImage, big)
        // The too-large toast means the pick is refused, leaving the dialog with no media.
        idleUntil { ShadowToast.getTextOfLatestToast()?.startsWith("文件过大") == true }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnPublishSend).performClick()
        // With no text and no media, sending only shows this toast.
        assertEquals("请输入内容或添加图片、视频", ShadowToast.getTextOfLatestToast())
        // Sleeping, then idling once, lets any late work run before checking that the dialog stays
        // open and nothing reached the server.
        Thread.sleep(300)
        idleUntil { true }
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertTrue(socialItems("/v1/moments", me).isEmpty())
    }

    @Test fun walletShowsBalanceAndLedgerAfterRedPackets() {
        val me = StandIn.register("我")
        val b = StandIn.register("阿B")
        val cid = StandIn.befriend(me, b)
        fun packet(from: StandIn.User, to: StandIn.User, cents: Int) {
            // A fresh UUID each time means the two packets never share a clientMsgId.
            val body = mapOf("conversationId" to cid, "greeting" to "恭喜", "clientMsgId" to UUID.randomUUID().toString(),
                "mode" to "direct", "totalCents" to cents, "count" to 1)
            // Each packet is sent by one user and then opened by the other, moving its cents.
            val id = StandIn.call("POST", "/v1/red-packets/send", body, from.accessToken)["packetId"].asInt
            StandIn.call("POST", "/v1/red-packets/$id/open", null, to.accessToken)
        }
        packet(me, b, 1234)
        packet(b, me, 500)
        StandIn.signIn(ctx, me)
        val w = socialOpen(WalletActivity::class.java)
        // Sent 1234 cents and received 500 give 500 − 1234 = −734 cents, shown as ¥-7.34.
        idleUntil { w.findViewById<View>(R.id.balanceYuan).socialTexts() == "¥-7.34" }
        val ledger = w.findViewById<View>(R.id.ledgerContainer).socialTexts()
        // The received 500 cents appear as +5 and the sent 1234 as -12.34. The ledger text serves
        // as the failure message.
        assertTrue(ledger, ledger.contains("领取红包：恭喜") && ledger.contains("+5"))
        assertTrue(ledger, ledger.contains("发出红包：恭喜") && ledger.contains("-12.34"))
    }

    @Test fun rechargeShowsTheUnpaidAnswer() {
        StandIn.signIn(ctx, StandIn.register("我"))
        val w = socialOpen(WalletActivity::class.java)
        w.findViewById<View>(R.id.btnRecharge).performClick()
        // Recharge ends in this unpaid toast rather than a balance change.
        idleUntil { ShadowToast.getTextOfLatestToast() == "支付服务暂不可用，充值未完成" }
    }
}
