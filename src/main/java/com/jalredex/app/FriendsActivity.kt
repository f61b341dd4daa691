/*
 * Runs the friend list screen, and its companion holds helpers that the contacts tab and the QR
 * scanner also call. Those helpers turn typed text into a friend-request body, send that request,
 * fetch the friend list and draw one tappable row per friend. Every network call goes through the
 * companion's single executor. Results come back through runOnUiThread, so caller callbacks run on
 * the main thread. Tapping a row looks up an existing direct conversation rather than creating
 * one. The screen closes at once without a session token, reloads the list on each resume and can
 * open the add-friend dialog on start.
 */
package com.jalredex.app

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.Toast
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.jalredex.app.api.Api
import com.jalredex.app.databinding.ActivityFriendsBinding
import com.jalredex.app.databinding.DialogAddFriendBinding
import java.util.concurrent.Executors

/** 好友列表 + 添加好友弹窗（extra openAddFriend=true 时进入即弹出）。 */
class FriendsActivity : ImeAwareAppCompatActivity() {

    companion object {
        /** Shared by the friend screens and the scanner, so their calls run in order. */
        private val io = Executors.newSingleThreadExecutor()

        /** 6 位公开 ID → {toUserId}，邮箱 → {email}，其余返回 null（不发请求）。 */
        fun friendRequestBody(raw: String): JsonObject? {
            val t = raw.trim()
            // Only text made entirely of digits is parsed, so "+123456" is not. A digit run too
            // long for Int gives null and is then tried as an email.
            val id = if (t.all { it.isDigit() }) t.toIntOrNull() else null
            return when {
                // The ID test comes first, so text that passes both tests is sent as toUserId.
                id != null && UserDisplay.isValidPublicUserId(id) -> JsonObject().apply { addProperty("toUserId", id) }
                UserDisplay.looksLikeEmail(t) -> JsonObject().apply { addProperty("email", t) }
                else -> null
            }
        }

        /** POST /v1/friends/requests；结果以 Toast 提示，onDone(true) 表示已发送。 */
        fun sendFriendRequest(activity: Activity, body: JsonObject, onDone: (Boolean) -> Unit) {
            // Without a token, onDone(false) runs at once on the calling thread and no request is
            // made.
            val token = Session.token(activity) ?: return onDone(false)
            io.execute {
                try {
                    Api.post("/v1/friends/requests", body, token)
                    activity.runOnUiThread {
                        Toast.makeText(activity, "好友请求已发送", Toast.LENGTH_SHORT).show()
                        onDone(true)
                    }
                } catch (e: Exception) {
                    activity.runOnUiThread {
                        // The toast text comes from UserDisplay.mapApiError. onDone(false) lets
                        // the caller re-enable its button.
                        Toast.makeText(activity, UserDisplay.mapApiError(activity, e.message), Toast.LENGTH_LONG).show()
                        onDone(false)
                    }
                }
            }
        }

        /** GET /v1/friends，在主线程回调 items。 */
        fun loadFriends(activity: Activity, onItems: (JsonArray) -> Unit) {
            // Without a token nothing happens and onItems is never called. On a failed request
            // only a toast is shown, so callers keep the rows they already have.
            val token = Session.token(activity) ?: return
            io.execute {
                try {
                    // A response without an items array counts as an empty list, which
                    // addFriendRows shows as the empty hint.
                    val arr = Api.get("/v1/friends", token).getAsJsonArray("items") ?: JsonArray()
                    activity.runOnUiThread { onItems(arr) }
                } catch (e: Exception) {
                    activity.runOnUiThread { Toast.makeText(activity, e.message, Toast.LENGTH_LONG).show() }
                }
            }
        }

        /** 每位好友一行（备注 ▸ 昵称 ▸ 编号），点按进入与其的单聊。 */
        fun addFriendRows(activity: Activity, container: LinearLayout, items: JsonArray, firstIndex: Int) {
            // An empty list gets a single hint row; callers clear the container before calling.
            if (items.size() == 0) {
                container.addView(StarRoadUi.emptyHint(activity, activity.getString(R.string.create_group_empty_friends)))
                return
            }
            var index = firstIndex
            for (el in items) {
                val o = el.asJsonObject
                // Entries without an id are skipped and do not use up an index.
                val id = o.get("id")?.asInt ?: continue
                // A missing nickname or a JSON null one becomes an empty string, and the same goes
                // for remark.
                val nick = o.get("nickname")?.takeIf { !it.isJsonNull }?.asString?.trim().orEmpty()
                val remark = o.get("remark")?.takeIf { !it.isJsonNull }?.asString?.trim().orEmpty()
                val title = UserDisplay.publicTitle(activity, remark, nick, id)
                val subtitle = UserDisplay.publicSubtitle(title, remark, nick)
                container.addView(
                    StarRoadUi.menuActionRow(activity, index++, title, subtitle) { openDirectChat(activity, id, title) },
                )
            }
        }

        /** 单聊会话由接受好友请求时建立：在会话列表中按 peerUserId 找到它。 */
        private fun openDirectChat(activity: Activity, friendId: Int, title: String) {
            val token = Session.token(activity) ?: return
            io.execute {
                try {
                    val items = Api.get("/v1/conversations", token).getAsJsonArray("items") ?: JsonArray()
                    // The first conversation of kind direct whose peerUserId matches is used;
                    // conversations of any other kind are ignored.
                    val conv = items.map { it.asJsonObject }.firstOrNull {
                        it.get("kind")?.asString == "direct" && it.get("peerUserId")?.asInt == friendId
                    }
                    val cid = conv?.get("conversationId")?.asInt
                    activity.runOnUiThread {
                        // When no matching conversation exists, the user gets a toast and no
                        // screen opens.
                        if (cid == null) {
                            Toast.makeText(activity, "暂无与该好友的会话", Toast.LENGTH_SHORT).show()
                        } else {
                            activity.startActivity(
                                Intent(activity, ChatActivity::class.java)
                                    .putExtra("conversationId", cid)
                                    .putExtra("title", title)
                                    .putExtra("convKind", "direct"),
                            )
                        }
                    }
                } catch (e: Exception) {
                    activity.runOnUiThread { Toast.makeText(activity, e.message, Toast.LENGTH_LONG).show() }
                }
            }
        }
    }

    private lateinit var binding: ActivityFriendsBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The activity closes before inflating, which leaves binding uninitialised; onResume
        // checks for that.
        if (Session.token(this) == null) {
            finish()
            return
        }
        binding = ActivityFriendsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.toolbar.setNavigationOnClickListener { finish() }
        binding.btnAddFriend.setOnClickListener { showAddFriendDialog() }
        // The extra is honoured only on first creation, so recreating the activity, for example on
        // rotation, does not reopen the dialog.
        if (savedInstanceState == null && intent.getBooleanExtra("openAddFriend", false)) {
            showAddFriendDialog()
        }
    }

    override fun onResume() {
        super.onResume()
        if (!::binding.isInitialized) return
        loadFriends(this) { items ->
            if (isFinishing || isDestroyed) return@loadFriends
            binding.friendContainer.removeAllViews()
            addFriendRows(this, binding.friendContainer, items, 0)
        }
    }

    private fun showAddFriendDialog() {
        val d = DialogAddFriendBinding.inflate(layoutInflater)
        val dialog = StarRoadUi.showCardDialog(this, d.root)
        d.btnAddFriendCancel.setOnClickListener { dialog.dismiss() }
        d.btnAddFriendSend.setOnClickListener {
            // Input that fits neither an ID nor an email is rejected locally with a toast, and no
            // request is sent.
            val body = friendRequestBody(d.addFriendInput.text?.toString().orEmpty())
            if (body == null) {
                Toast.makeText(this, "请输入 6 位用户 ID 或邮箱", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The button stays disabled while the request runs, which prevents duplicate requests.
            // Success dismisses the dialog and failure re-enables the button.
            d.btnAddFriendSend.isEnabled = false
            sendFriendRequest(this, body) { ok ->
                if (ok) dialog.dismiss() else d.btnAddFriendSend.isEnabled = true
            }
        }
    }
}
